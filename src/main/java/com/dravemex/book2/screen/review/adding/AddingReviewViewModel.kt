/*
 * Keeps the book, rating and optional existing review for the review screen and sends them to the
 * repository. Progress is reported through loadState and failures through a SHOW_ALERT message.
 */
package com.dravemex.book2.screen.review.adding

import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.MessageViewModel
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.Review
import com.dravemex.book2.util.AppLogger
import kotlinx.coroutines.launch

class AddingReviewViewModel : MessageViewModel() {
    var book: Book? = null
    var rating: Float = 0f
    var review: Review? = null

    fun submitReview(content: String) {
        // Set before the coroutine launches, so the screen disables the form at once, before the
        // request starts.
        loadState.value = RefreshState.LOADING
        viewModelScope.launch {
            // A null review id sends a new review, and a present id targets that existing review.
            // The book must already be set, because it is asserted non-null.
            val result = repository.reviewBook(
                review?.id,
                book!!.id,
                rating,
                content
            )
            AppLogger.LOGGER.log("submitReview result: $result")
            if (!result.status.isSuccessful) {
                messages.value = ConsumableEvent(
                    CommandAction.SHOW_ALERT,
                    result.status.message
                )
                loadState.value = RefreshState.NONE
            } else {
                // Replaced with the server result before DONE, because the activity hands this
                // review back to its caller on DONE.
                review = result.data
                loadState.value = RefreshState.DONE
            }
        }
    }

}
