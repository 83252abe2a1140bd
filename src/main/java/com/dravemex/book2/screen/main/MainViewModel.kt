/*
 * Runs main-screen work in viewModelScope: on creation it copies the cached last user rate and app
 * open count into SessionManager, using 0 when the cache has none. It also forwards device tokens
 * and refreshes the logged-in user's profile through BookApi.
 */
package com.dravemex.book2.screen.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.repository.db.DataCacheRepository
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private val repository: BookApi by lazy { BookApi() }

    init {
        viewModelScope.launch {
            SessionManager.getInstance()?.lastUserRate = (
                DataCacheRepository.getInstance()?.getLastUserRate() ?: 0
            )
            SessionManager.getInstance()?.appOpenCount = (
                DataCacheRepository.getInstance()?.getAppOpenCount() ?: 0
            )
        }
    }

    fun addDeviceToken(token: String) {
        viewModelScope.launch {
            repository.addDeviceToken(token)
        }
    }

    fun fetchUserProfile() {
        if (SessionManager.isLoggedIn().not()) return
        viewModelScope.launch {
            // The current user is checked again inside the coroutine, and the profile is saved
            // only when the response carries data.
            if (SessionManager.getCurrentUser() == null) return@launch
            val response = repository.getUserProfile(SessionManager.getCurrentUser()!!.userId)
            response.data?.let { user ->
                SessionManager.saveUser(user)
            }
        }
    }
}
