/*
 * Runs the sign-up request on viewModelScope and reports its progress through loadState. A failure
 * also posts a one-time SHOW_ALERT event carrying the server message.
 */
package com.dravemex.book2.screen.signUp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.constants.LoadState
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.util.AppLogger
import kotlinx.coroutines.launch

class SignUpViewModel : ViewModel() {
    private val bookApi by lazy { BookApi() }

    val loadState = MutableLiveData(LoadState.NONE)
    val events = MutableLiveData<ConsumableEvent<Any?>>()
    /**
     * Neither value is ever assigned, so every signup call passes null for token and avatar.
     */
    val token: String? = null
    val avatar: String? = null

    fun signUp(
        displayName: String,
        userName: String,
        password: String
    ) {
        // Set synchronously before the coroutine starts, so the form locks as soon as submit is
        // accepted.
        loadState.value = LoadState.LOADING
        viewModelScope.launch {
            val result = bookApi.signup(
                token,
                displayName,
                userName,
                password,
                avatar
            )
            AppLogger.LOGGER.debug("signup result: $result")
            // On failure the alert event is posted before NONE unlocks the form. On success DONE
            // is the only signal the activity gets.
            if (!result.status.isSuccessful) {
                events.value = ConsumableEvent(CommandAction.SHOW_ALERT, result.status.message)
                loadState.value = LoadState.NONE
            } else {
                loadState.value = LoadState.DONE
            }
        }
    }
}
