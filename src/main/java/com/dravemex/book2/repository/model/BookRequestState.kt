/*
 * Integer codes that stateStr compares against BookRequestModel.state.
 */
package com.dravemex.book2.repository.model

object BookRequestState {
    const val PROCESS = 0
    const val DONE = 1
    const val CLOSED = 2
}
