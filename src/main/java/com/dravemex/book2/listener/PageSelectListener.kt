package com.dravemex.book2.listener

/**
 * Receives every vertical scroll delta of a list set up with addPaginationListener.
 */
interface PageSelectListener {
    fun onPageSelected(dy: Int)
}
