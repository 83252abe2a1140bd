/*
 * Carries an optional action name, id and payload; the fields are written only by the constructors
 * and read through getters, so an event does not change once built.
 */
package com.dravemex.book2.dispatcher

/**
 * Compared by value: instances with equal action, id and value are equal and hash alike.
 */
class BaseEvent {
    private var action: String? = null
    private var id: Any? = null
    private var value: Any? = null

    fun getAction(): String? {
        return action
    }

    fun getId(): Any? {
        return id
    }

    fun getValue(): Any? {
        return value
    }

    constructor(action: String?, id: Any?, value: Any?) {
        this.action = action
        this.id = id
        this.value = value
    }

    /**
     * Value-only events have null action and id, so they are equal whenever their values are
     * equal.
     */
    constructor(value: Any?) : this(null, null, value)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class is final, so this type check keeps equals symmetric; != on each field treats
        // two nulls as equal.
        if (other !is BaseEvent) return false
        if (action != other.action) return false
        if (id != other.id) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        // Computes 31·(31·hash(action) + hash(id)) + hash(value), with 0 for null, matching
        // equals; an event with all three fields null hashes to 0.
        var result: Int = action?.hashCode() ?: 0
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "BaseEvent(action=$action, id=$id, value=$value)"
    }
}
