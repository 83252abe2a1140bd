/*
 * Turns a request's integer state into a display label.
 */
@file:JvmName("BookRequestModelKt")

package com.dravemex.book2.repository.model

/**
 * Any value other than DONE or CLOSED, PROCESS included, reads as Progress.
 */
fun BookRequestModel.stateStr(): String = when {
    state == BookRequestState.DONE -> "Done"
    state == BookRequestState.CLOSED -> "Closed"
    else -> "Progress"
}
