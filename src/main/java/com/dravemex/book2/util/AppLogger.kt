/*
 * Writes messages to logcat under the fixed tag AppLogger. log, d and debug all go to Log.d, while
 * i and info go to Log.i. LOGGER returns this same object.
 */
package com.dravemex.book2.util

import android.util.Log

/**
 * Debug logging to logcat under one tag. LOGGER is the same logger, for callers that reach it
 * through the field.
 */
object AppLogger {
    private const val TAG = "AppLogger"

    val LOGGER: AppLogger
        get() = this

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }
}
