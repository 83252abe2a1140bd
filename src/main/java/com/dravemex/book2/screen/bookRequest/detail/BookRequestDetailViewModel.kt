/*
 * Drives the book request detail screen: it loads one request by model or bare id, then pages its
 * comments in blocks of 20 into the inherited itemsLiveData list, whose first entry is always the
 * 1005 header marker. refresh() fetches the first page and loadMore() appends later pages, sharing
 * the offset counter and coordinating through loadState. likeRequest() and sendComment() update
 * the UI locally around their server calls. deleteRequest() reports only through deleteState.
 */
package com.dravemex.book2.screen.bookRequest.detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.AdInjectingViewModel
import com.dravemex.book2.common.ext.isNotNullOrEmpty
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.BookRequestModel
import com.dravemex.book2.repository.model.CommentModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Date

class BookRequestDetailViewModel : AdInjectingViewModel() {
    val request = MutableLiveData<BookRequestModel>()
    val commentState = MutableLiveData(RefreshState.NONE)
    val deleteState = MutableLiveData(RefreshState.NONE)

    var requestId: String? = null
    private var loadMoreJob: Job? = null
    /**
     * Count of comments already shown, sent as the paging offset; after two full pages it is 40.
     */
    private var offset = 0

    fun refresh() {
        loadState.value = RefreshState.REFRESHING

        // Cancelling a pending load-more keeps its page from being appended to the list this
        // refresh replaces.
        loadMoreJob?.cancel()
        viewModelScope.launch {
            val res = fetchComments()

            if (res.status.message.isNotNullOrEmpty()) {
                messages.value = ConsumableEvent(CommandAction.SHOW_TOAST, res.status.message)
            }
            // A full first page of 20 sets offset to 20 and allows loadMore(); a page of 13 ends
            // paging.
            offset = res.data?.size ?: 0
            hasMorePages = offset >= 20

            // 1005 is the header item view type
            val items = arrayListOf<Any>(1005)
            items.addAll(insertAdsWithFooter(res.data))

            this@BookRequestDetailViewModel.itemsLiveData.value = items
            loadState.value = RefreshState.NONE
        }
    }

    fun getRequestDetail() {
        viewModelScope.launch {
            // Needs a request or, from a notification, its id alone.
            if (request.value == null && requestId.isNullOrBlank()) return@launch
            loadState.value = RefreshState.REFRESHING

            // The id from the loaded model wins over the stored requestId; the guard above ensures
            // one of them is present.
            val requestId = request.value?.id ?: requestId ?: ""
            val res = repository.getBookRequest(requestId)
            if (!res.status.isSuccessful) {
                messages.value = ConsumableEvent(
                    CommandAction.SHOW_ALERT,
                    res.status.message
                )

                loadState.value = RefreshState.NONE
                return@launch
            }

            val items = arrayListOf<Any>(1005)
            res.data?.let {
                items.add(it)
                request.value = it
            }
            this@BookRequestDetailViewModel.itemsLiveData.value = items

            // load comments
            refresh()
        }
    }

    fun likeRequest() {
        viewModelScope.launch {
            // change UI
            val previous = request.value ?: return@launch
            // The copy is edited so that previous stays untouched and can be restored if the
            // server call fails.
            val updatedItem = previous.copy()

            // The UI flips before the server call answers, and flips back if the call fails.
            updatedItem.liked = !updatedItem.liked
            updatedItem.likeCount += (if (updatedItem.liked) 1 else -1)
            // Unliking a request that shows 0 likes would give -1, so the count is clamped to 0.
            if (updatedItem.likeCount < 0) {
                updatedItem.likeCount = 0
            }
            request.value = updatedItem

            // post to server
            val res =
                repository.likeRequest((if (updatedItem.liked) 1 else -1), updatedItem.id)
            if (!res.status.isSuccessful) {
                request.value = previous
                messages.value = ConsumableEvent(
                    CommandAction.SHOW_ALERT,
                    res.status.message
                )

                commentState.value = RefreshState.NONE
            }
        }
    }

    fun loadMore() {
        // Repeated scroll triggers are ignored while a page is in flight or after the last page
        // arrived.
        if (!hasMorePages || loadState.value == RefreshState.LOADING_MORE) return
        loadState.value = RefreshState.LOADING_MORE

        // start loading
        loadMoreJob = viewModelScope.launch {
            val res = fetchComments(true)

            if (res.status.message.isNotNullOrEmpty()) {
                messages.value = ConsumableEvent(
                    CommandAction.SHOW_TOAST,
                    res.status.message
                )
            }
            // If refresh() ran while this page was loading, loadState is no longer LOADING_MORE
            // and the stale page is dropped.
            if (loadState.value != RefreshState.LOADING_MORE) return@launch
            if (res.data == null) {
                hasMorePages = false
                loadState.value = RefreshState.NONE
                return@launch
            }

            // The offset accumulates: 20 + 20 becomes 40. hasMorePages looks only at this page's
            // size.
            offset += res.data?.size ?: 0
            hasMorePages = (res.data?.size ?: 0) >= 20

            // add item
            val items = this@BookRequestDetailViewModel.itemsLiveData.value
            items?.addAll(insertAds(res.data))
            this@BookRequestDetailViewModel.itemsLiveData.value = items

            loadState.value = RefreshState.NONE
        }
    }


    fun sendComment(content: String) {
        viewModelScope.launch {
            val request = request.value ?: return@launch
            commentState.value = RefreshState.LOADING

            val res = repository.commentBookRequest(content, request.id)
            if (res.status.isSuccessful && !res.data.isNullOrBlank()) {
                // add new comment here
                val items = itemsLiveData.value ?: arrayListOf<Any>(1005)
                items.add(
                    1,
                    CommentModel(res.data!!, content, SessionManager.getCurrentUser()!!, Date().time)
                )
                // With only the header and the new comment the list has 2 entries, so the 1004
                // marker is appended.
                if (items.size < 3) {
                    // 1004 is the empty comment item view type
                    items.add(1004)
                }
                this@BookRequestDetailViewModel.itemsLiveData.value = items

                // The new comment now exists on the server, so the next page must start one
                // position later.
                offset++

                showToast("Comment posted...")
                commentState.value = RefreshState.DONE
            } else {
                messages.value = ConsumableEvent(CommandAction.SHOW_ALERT, res.status.message)
                commentState.value = RefreshState.NONE
            }

        }
    }


    fun deleteRequest() {
        viewModelScope.launch {
            val request = request.value ?: return@launch
            deleteState.value = RefreshState.LOADING
            val res = repository.deleteBookRequest(request.id)
            if (!res.status.isSuccessful) {
                messages.value = ConsumableEvent(
                    CommandAction.SHOW_ALERT,
                    res.status.message
                )
                deleteState.value = RefreshState.NONE
                return@launch
            }

            // Success only flips deleteState; whoever observes it decides what happens after the
            // delete.
            deleteState.value = RefreshState.DONE
        }
    }


    /**
     * A first-page fetch resets offset to 0; a load-more keeps the running offset. The page size
     * is always 20, and the same id fallback as getRequestDetail() is used.
     */
    suspend fun fetchComments(loadMore: Boolean = false): BaseResponseModel<List<CommentModel>> {
        if (!loadMore) {
            offset = 0
        }

        return repository.getRequestComments(
            request.value?.id ?: requestId ?: "",
            offset,
            20
        )
    }

}
