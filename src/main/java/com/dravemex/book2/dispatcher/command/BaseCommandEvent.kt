/*
 * Pairs a CommandAction with a payload and a one-shot handled flag, so that consume hands the
 * event out once and returns null on every later call.
 */
package com.dravemex.book2.dispatcher.command

class BaseCommandEvent<T>(
    private val action: CommandAction,
    private val data: T
) {
    private var hasBeenHandled = false

    fun getAction(): CommandAction {
        return action
    }

    // Hands out the event only once; afterwards returns null.
    fun consume(): BaseCommandEvent<T>? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            this
        }
    }

    fun getData(): T {
        return data
    }

    /**
     * The handled flag is ignored, so a consumed event equals a fresh one with the same action and
     * data.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaseCommandEvent<*>) return false
        if (action != other.action) return false
        if (data != other.data) return false
        return true
    }

    override fun hashCode(): Int {
        var result = action.hashCode()
        // A null payload adds 0 to the hash.
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "BaseCommandEvent(action=$action, data=$data)"
    }
}
