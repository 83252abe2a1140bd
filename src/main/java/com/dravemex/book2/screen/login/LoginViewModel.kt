/*
 * Runs the login request and the follow-up bookmark check, publishing progress through loadState
 * and one-shot UI events through messages for LoginActivity. login sets LOADING and then calls the
 * repository. On failure it posts an alert and returns to NONE. On success it saves and broadcasts
 * the user, then calls fetchBookmarked. fetchBookmarked either finishes with DONE or stores the
 * bookmarks and requests the sync prompt.
 */
package com.dravemex.book2.screen.login

import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.MessageViewModel
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.repository.model.Bookmarked
import kotlinx.coroutines.launch

class LoginViewModel : MessageViewModel() {
    /**
     * Set only when the server returned bookmarks; read by the activity's sync dialog.
     */
    var bookmarked: List<Bookmarked>? = null
    fun fetchBookmarked() {
        viewModelScope.launch {
            val respond = repository.getBookmarked(0, 100)
            // A null or empty list means there is nothing to sync, so login completes at once.
            if (respond.data.isNullOrEmpty()) {
                loadState.value = RefreshState.DONE
                EventDispatcher.postUser(SessionManager.getCurrentUser())
            } else {
                bookmarked = respond.data
                messages.value =
                    ConsumableEvent(CommandAction.SHOW_ALERT_PROMPT_SYNC_BOOKMARKED, null)
            }
        }
    }

    fun login(userName: String = "", password: String = "", token: String = "") {
        loadState.value = RefreshState.LOADING
        viewModelScope.launch {
            val respond = repository.login(userName, password, token)
            AppLogger.debug("login result: $respond")
            if (!respond.status.isSuccessful) {
                messages.value = ConsumableEvent(CommandAction.SHOW_ALERT, respond.status.message)
                loadState.value = RefreshState.NONE
            } else {
                SessionManager.saveUser(respond.data)
                EventDispatcher.postUser(SessionManager.getCurrentUser())
                fetchBookmarked()
            }
        }
    }
}
