/*
 * Backs the personal screen by exposing the signed-in user and a loading state, and it runs logout
 * as background work. The user starts from the session and is then replaced by each user-changed
 * event received while the view model lives. logout enqueues the clear-all-data work and watches
 * it with a permanently attached observer. That observer detaches itself once the work reaches a
 * finished state, and onCleared detaches it again.
 */
package com.dravemex.book2.screen.main.personal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dravemex.book2.SApplication
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.constants.LoadState
import com.dravemex.book2.dispatcher.BaseEvent as EventData
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.repository.model.User
import com.dravemex.book2.worker.BookWorkScheduler
import kotlinx.coroutines.launch

class PersonalViewModel : ViewModel() {
    private val repositoryHolder = lazy { BookApi() }
    val user = MutableLiveData<User>()
    private var workInfoSource: LiveData<WorkInfo>? = null

    val loadingState = MutableLiveData<LoadState>()

    init {
        user.value = SessionManager.getCurrentUser()
        subscribeUserChangedEvent()
    }

    /**
     * It is created once, lazily, so the same object handed to observeForever can later be handed
     * to removeObserver.
     */
    private val workStatusObserver: Lazy<Observer<WorkInfo>> = lazy {
        object : Observer<WorkInfo> { override fun onChanged(workInfo: WorkInfo) {
            when (workInfo.state) {
                WorkInfo.State.SUCCEEDED -> {
                    // Release WorkInfo
                    WorkManager.getInstance(SApplication.instanceSafe!!).pruneWork()
                    // After success, finished work records are pruned and any remaining queued
                    // work is cancelled before DONE is posted.
                    WorkManager.getInstance(SApplication.instanceSafe!!).cancelAllWork()
                    loadingState.value = LoadState.DONE
                    workInfoSource?.removeObserver(this)
                }

                WorkInfo.State.CANCELLED,
                WorkInfo.State.FAILED -> {
                    workInfoSource?.removeObserver(this)
                }

                else -> {}
            }
        } }
    }

    override fun onCleared() {
        // Stop observing the work status
        workInfoSource?.removeObserver(workStatusObserver.value)
        super.onCleared()
    }

    fun fetchUserProfile() {
        if (user.value == null) {
            return
        }
        viewModelScope.launch {
            // The profile response is only logged here, and user is not updated from it.
            repositoryHolder.value.getUserProfile(user.value?.userId!!).run {
                AppLogger.log(">>> PersonalViewModel > getUserProfile > $this")
            }
        }
    }

    fun logout() {
        // LOADING is set before the coroutine starts, so the screen shows it at once.
        loadingState.value = LoadState.LOADING
        viewModelScope.launch {
            workInfoSource = BookWorkScheduler.enqueueClearAllData()
            workInfoSource?.observeForever(workStatusObserver.value)
        }
    }

    fun subscribeUserChangedEvent() {
        viewModelScope.launch {
            // Channel of user-changed events
            EventDispatcher.getChannel(104).openSubscription().run {
                try {
                    for (event in this) {
                        if (event is EventData) {
                            // An event value that is not a User sets user to null.
                            user.value = event.getValue() as? User
                        }
                    }
                } finally {
                    // This runs when viewModelScope is cancelled and closes the subscription, so
                    // the channel stops delivering to it.
                    cancel()
                }
            }
        }
    }
}
