/*
 * Backs a user profile screen: it seeds the user from SessionManager, then runs avatar,
 * display-name and password updates through BookApi in viewModelScope. Each update sets loadState
 * to LOADING before the request, then to DONE or NONE after it. A failure posts a SHOW_TOAST event
 * with the server message, and a successful avatar or name change publishes and saves the returned
 * user.
 */
package com.dravemex.book2.screen.user

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.constants.LoadState
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.repository.model.User
import kotlinx.coroutines.launch
import java.io.File

class UserProfileViewModel : ViewModel() {

    /**
     * BookApi is built by the factory only on first use of repository, so a screen that never
     * calls an update creates no client.
     */
    private val repositoryLazy = lazy(UserRepositoryFactory)

    private val repository: BookApi
        get() = repositoryLazy.value

    val user = MutableLiveData<User>()
    val loadState = MutableLiveData(LoadState.NONE)
    /**
     * Carries one-off messages for the view; each failed update replaces it with a new event
     * holding SHOW_TOAST and the status message.
     */
    val messageEvent = MutableLiveData<ConsumableEvent<Any?>>()

    init {
        user.value = SessionManager.getCurrentUser()
    }

    fun updateAvatar(file: File) {
        loadState.value = LoadState.LOADING
        viewModelScope.launch {
            val response = repository.updateAvatar(file)
            if (!response.status.isSuccessful) {
                loadState.value = LoadState.NONE
                messageEvent.value = ConsumableEvent(CommandAction.SHOW_TOAST, response.status.message)
            } else {
                loadState.value = LoadState.DONE
                // The returned user goes both to the view and to SessionManager, so the session
                // copy matches what is shown.
                user.value = response.data
                SessionManager.saveUser(response.data)
            }
        }
    }

    fun updateDisplayName(name: String) {
        loadState.value = LoadState.LOADING
        viewModelScope.launch {
            val response = repository.updateUserDisplayName(name)
            if (!response.status.isSuccessful) {
                loadState.value = LoadState.NONE
                messageEvent.value = ConsumableEvent(CommandAction.SHOW_TOAST, response.status.message)
            } else {
                loadState.value = LoadState.DONE
                user.value = response.data
                SessionManager.saveUser(response.data)
            }
        }
    }

    fun updatePassword(currentPassword: String, newPassword: String) {
        loadState.value = LoadState.LOADING
        viewModelScope.launch {
            val response = repository.updatePassword(currentPassword, newPassword)
            if (!response.status.isSuccessful) {
                loadState.value = LoadState.NONE
                messageEvent.value = ConsumableEvent(CommandAction.SHOW_TOAST, response.status.message)
            } else {
                // A password change that succeeds only sets DONE; the user object is left as it
                // was.
                loadState.value = LoadState.DONE
            }
        }
    }

    private object UserRepositoryFactory : Function0<BookApi> {
        override fun invoke(): BookApi {
            return BookApi()
        }
    }
}
