/*
 * Declares one callback whose item and position may both arrive as null.
 */
package com.dravemex.book2.callback

/**
 * Hands a row's bound item and its position back to the screen.
 */
interface ResultCallback<T> {
    fun onResult(result: T?, position: Int?)
}
