/*
 * Holds the state a paging list checks before asking its owner for the next page.
 */
package com.dravemex.book2.listener

/**
 * Paging callback for addPaginationListener: while canLoadMore is true, scrolling near loadedCount
 * (the loaded item count) calls loadMore to request the next page.
 */
interface PaginationCallback {
    val canLoadMore: Boolean
    val loadedCount: Int
    fun loadMore()
}
