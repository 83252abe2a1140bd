/*
 * Pages book requests into the list held by AdInjectingViewModel: refresh reloads from offset zero
 * and replaces the list, loadMore appends the next page, and removeRequest drops one entry
 * locally. pageOffset counts the requests received so far and is the offset sent to the
 * repository. hasMorePages turns false once a page brings fewer than 20. refresh cancels a pending
 * loadMore job, and loadState marks which load is running.
 */
package com.dravemex.book2.screen.bookRequest

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravemex.book2.booklist.AdInjectingViewModel
import com.dravemex.book2.common.ext.isNotSuccess
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.BookRequestModel

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BookRequestsViewModel : AdInjectingViewModel() {
    protected var pageOffset = 0
    val filterByType: MutableLiveData<Int> = MutableLiveData(0)
    private var loadMoreJob: Job? = null

    /**
     * Only BookRequestModel entries are matched, so ads in the list are skipped. The offset drops
     * by one with the removed row, e.g. 27 becomes 26.
     */
    fun removeRequest(request: BookRequestModel) {
        val currentItems = itemsLiveData.value ?: return
        val index = currentItems.indexOfFirst { it is BookRequestModel && it.id == request.id }
        if (index < 0) return
        currentItems.removeAt(index)
        itemsLiveData.value = currentItems
        --pageOffset
    }

    // Pages hold 20 requests
    suspend fun fetchRequests(append: Boolean = false): BaseResponseModel<List<BookRequestModel>> {
        // A fresh load starts at offset 0; the value of filterByType is passed as the request
        // filter.
        if (!append) {
            pageOffset = 0
        }
        return repository.getBookRequests(filterByType.value!!, pageOffset, 20)
    }

    fun loadMore() {
        // Nothing is fetched once the last page has arrived.
        if (!hasMorePages || loadState.value == RefreshState.LOADING_MORE) {
            return
        }
        loadState.value = RefreshState.LOADING_MORE
        loadMoreJob = viewModelScope.launch {
            val response = fetchRequests(true)
            if (response.status.message.isNotSuccess()) {
                messages.value = ConsumableEvent(CommandAction.SHOW_TOAST, response.status.message)
            }
            // A refresh started while this page was loading changes loadState, so the stale page
            // is dropped here; any error toast above has still been posted.
            if (loadState.value != RefreshState.LOADING_MORE) {
                return@launch
            }
            if (response.data == null) {
                hasMorePages = false
                loadState.value = RefreshState.NONE
                return@launch
            }
            // Example: refresh gets 20, so the offset is 20 and more pages are expected; this page
            // brings 7, so the offset becomes 27 and hasMorePages turns false.
            pageOffset += response.data?.size ?: 0
            hasMorePages = (response.data?.size ?: 0) >= 20
            val currentItems = itemsLiveData.value
            currentItems?.addAll(insertAds(response.data))
            itemsLiveData.value = currentItems
            loadState.value = RefreshState.NONE
        }
    }

    fun refresh() {
        loadState.value = RefreshState.REFRESHING
        loadMoreJob?.cancel()
        viewModelScope.launch {
            val response = fetchRequests()
            if (response.status.message.isNotSuccess()) {
                messages.value = ConsumableEvent(CommandAction.SHOW_TOAST, response.status.message)
            }
            // Counted before ads are inserted, so pageOffset counts only requests.
            pageOffset = response.data?.size ?: 0
            hasMorePages = pageOffset >= 20
            itemsLiveData.value = insertAdsWithFooter(response.data)
            loadState.value = RefreshState.NONE
        }
    }
}
