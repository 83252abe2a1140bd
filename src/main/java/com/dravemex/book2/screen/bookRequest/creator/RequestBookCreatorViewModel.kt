/*
 * Sends a book request to the repository on viewModelScope and reports progress through loadState.
 * It sets LOADING while waiting, then DONE on success. On failure it posts the status message as
 * an alert and falls back to NONE.
 */
package com.dravemex.book2.screen.bookRequest.creator

import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.MessageViewModel
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import kotlinx.coroutines.launch

class RequestBookCreatorViewModel : MessageViewModel() {

    fun submit(
        title: String,
        description: String
    ) {
        viewModelScope.launch {
            loadState.value = RefreshState.LOADING
            val response =
                repository.requestBook(title, description)
            // A failed status leaves the form usable again, so the user can retry.
            if (!response.status.isSuccessful) {
                messages.value = ConsumableEvent(CommandAction.SHOW_ALERT, response.status.message)
                loadState.value = RefreshState.NONE
                return@launch
            }
            loadState.value = RefreshState.DONE
        }
    }

}
