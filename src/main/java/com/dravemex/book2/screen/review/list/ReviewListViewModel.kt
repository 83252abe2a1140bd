/*
 * Loads a book's reviews from the repository in batches of 20 and publishes them, with ads
 * inserted, through the inherited itemsLiveData. Progress is tracked in loadState, and any status
 * message that is not a success is sent to messages as a toast event. refresh restarts from zero
 * and replaces the list, and loadMore appends the next batch to it.
 */
package com.dravemex.book2.screen.review.list

import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.AdInjectingViewModel
import com.dravemex.book2.common.ext.isNotSuccess
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.Review
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReviewListViewModel : AdInjectingViewModel() {
    /**
     * Counts reviews received so far, not batches, and is what the repository gets: 20 after a
     * full refresh, 27 after a following batch of 7.
     */
    protected var page = 0

    /**
     * Must be set before fetchReviews runs, which force-unwraps its id.
     */
    var book: Book? = null

    /**
     * Only load-more jobs are kept, so refresh can cancel one that is in flight, but refresh's own
     * job is not tracked.
     */
    private var loadJob: Job? = null

    // Reviews are requested 20 at a time
    suspend fun fetchReviews(append: Boolean = false): BaseResponseModel<List<Review>> {
        // A non-append call resets the count so the request starts from the first review.
        if (!append) page = 0
        return repository.getReviewListByBookId(book?.id!!, page, 20)
    }

    fun loadMore() {
        // hasMorePages is false once a page came back short.
        if (!hasMorePages) return
        if (loadState.value == RefreshState.LOADING_MORE) return
        loadState.value = RefreshState.LOADING_MORE
        loadJob = viewModelScope.launch {
            val loadMoreResult = fetchReviews(append = true)
            // The toast is posted even when the batch is discarded below.
            if (loadMoreResult.status.message.isNotSuccess()) messages.value =
                ConsumableEvent(action = CommandAction.SHOW_TOAST, data = loadMoreResult.status.message)
            // If a refresh began meanwhile, loadState is REFRESHING and this late batch is dropped
            // instead of being appended to the new list.
            if (loadState.value != RefreshState.LOADING_MORE) {
                return@launch
            }

            if (loadMoreResult.data == null) {
                hasMorePages = false
                loadState.value = RefreshState.NONE
                return@launch
            }

            page += (loadMoreResult.data?.size) ?: 0
            // A short batch ends paging: 20 keeps it on, 7 turns it off.
            hasMorePages = (loadMoreResult.data?.size ?: 0) >= 20
            // The current list is changed in place and the same instance is posted again so
            // observers are notified.
            val thisList = itemsLiveData.value
            thisList?.addAll(insertAds(loadMoreResult.data))
            itemsLiveData.value = thisList
            loadState.value = RefreshState.NONE
        }
    }

    fun refresh() {
        loadState.value = RefreshState.REFRESHING
        loadJob?.cancel()
        viewModelScope.launch {
            val refreshResult = fetchReviews()
            if (refreshResult.status.message.isNotSuccess()) messages.value =
                ConsumableEvent(action = CommandAction.SHOW_TOAST, data = refreshResult.status.message)
            // Null data gives page 0 and hasMorePages false.
            page = refreshResult.data?.size ?: 0
            hasMorePages = page >= 20
            itemsLiveData.value = insertAdsWithFooter(refreshResult.data)
            loadState.value = RefreshState.NONE
        }
    }
}
