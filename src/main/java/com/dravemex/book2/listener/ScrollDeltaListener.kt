/*
 * One callback per scroll event, carrying only the vertical change dy.
 */
package com.dravemex.book2.listener

/**
 * Receives every vertical scroll delta of a list set up with addPaginationListener.
 */
interface ScrollDeltaListener {
    fun onScrollDelta(dy: Int)
}
