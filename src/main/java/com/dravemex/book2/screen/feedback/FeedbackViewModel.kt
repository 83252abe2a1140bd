/*
 * Holds the feedback form's book id and issue type, sends the text to the repository, and reports
 * progress through loadState and failures through messages.
 */
package com.dravemex.book2.screen.feedback

import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.MessageViewModel
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.util.AppLogger
import kotlinx.coroutines.launch

class FeedbackViewModel : MessageViewModel() {

    var bookId: String? = null
    /**
     * -1 means no type chosen; the activity refuses to submit while it is negative.
     */
    var issueType: Int = -1

    fun submit(content: String) {
        // Set before the launch so the form locks at once.
        loadState.value = RefreshState.LOADING
        viewModelScope.launch {
            val result = repository.sendFeedback(content, bookId, issueType)
            AppLogger.log("submit feedback result: $result")
            // Success posts only DONE; a failure shows the result's message as an alert and
            // returns to NONE so the user can retry.
            if (result.status.isSuccessful) {
                loadState.value = RefreshState.DONE
                return@launch
            }
            messages.value = ConsumableEvent(CommandAction.SHOW_ALERT, result.status.message)
            loadState.value = RefreshState.NONE
        }
    }

}
