package com.dravemex.book2.listener

/**
 * Paging callback for addPaginationListener: while isPlaying is true, scrolling near position
 * (the loaded item count) calls release to request the next page.
 */
interface Player {
    val isPlaying: Boolean
    val position: Int
    fun release()
}
