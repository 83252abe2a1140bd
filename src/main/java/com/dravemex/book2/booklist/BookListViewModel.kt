/*
 * Handles paged book loading on top of AdInjectingViewModel. Subclasses supply fetchPage, while
 * this class tracks offset, hasMorePages and loadState and merges the results into itemsLiveData
 * with ads inserted. refresh cancels any running load-more and rebuilds the list from the first
 * response, while loadMore appends the next page. Both post a non-blank status message as a toast
 * event.
 */
package com.dravemex.book2.booklist

import androidx.lifecycle.viewModelScope
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.common.ext.isNotNullOrBlank
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class BookListViewModel : AdInjectingViewModel() {
    private var loadJob: Job? = null
    /**
     * Running count of fetched books, reset by refresh and advanced by loadMore; it is protected
     * so fetchPage implementations can read it.
     */
    protected var offset = 0

    abstract suspend fun fetchPage(isLoadMore: Boolean = false): BaseResponseModel<List<Book>>

    open fun loadMore() {
        // The LOADING_MORE check stops a second concurrent load-more; unlike the fragment's
        // canLoadMore, it does not block during a refresh.
        if (hasMorePages && loadState.value != RefreshState.LOADING_MORE) {
            loadState.value = RefreshState.LOADING_MORE
            loadJob = viewModelScope.launch {
                val response = fetchPage(true)
                if (response.status.message.isNotNullOrBlank()) {
                    messages.value = ConsumableEvent(CommandAction.SHOW_TOAST, response.status.message)
                }
                // If a refresh has changed the state in the meantime, this page is dropped instead
                // of being appended.
                if (loadState.value != RefreshState.LOADING_MORE) return@launch
                if (response.data == null) {
                    hasMorePages = false
                    loadState.value = RefreshState.NONE
                    return@launch
                }
                offset += response.data?.size ?: 0
                // a full page of 20 means more may follow
                hasMorePages = response.data?.size ?: 0 >= 20
                // The same list instance is extended and then reassigned, so observers are
                // notified of the change.
                val newList = itemsLiveData.value
                newList?.addAll(insertAds(response.data))
                itemsLiveData.value = newList
                loadState.value = RefreshState.NONE
            }
        }
    }

    open fun refresh() {
        loadState.value = RefreshState.REFRESHING
        // Stops an in-flight load-more from appending its page to the refreshed list.
        loadJob?.cancel()
        viewModelScope.launch {
            val response = fetchPage()
            if (response.status.message.isNotNullOrBlank()) {
                messages.value = ConsumableEvent(CommandAction.SHOW_TOAST, response.status.message)
            }
            offset = response.data?.size ?: 0
            // A first page of fewer than 20 books means there are no further pages.
            hasMorePages = offset >= 20
            itemsLiveData.value = insertAdsWithFooter(response.data)
            loadState.value = RefreshState.NONE
        }
    }
}
