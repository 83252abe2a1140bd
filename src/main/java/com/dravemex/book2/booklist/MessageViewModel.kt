/*
 * Base ViewModel that gives subclasses a lazily created BookApi, a messages LiveData of one-off
 * command events such as toasts, and a loadState that starts at NONE.
 */
package com.dravemex.book2.booklist

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent

open class MessageViewModel : ViewModel() {
    protected val repository: BookApi by lazy { BookApi() }
    val messages = MutableLiveData<ConsumableEvent<Any?>>()
    val loadState = MutableLiveData<RefreshState>(RefreshState.NONE)

    protected fun showToast(message: String) {
        messages.value = ConsumableEvent(CommandAction.SHOW_TOAST, message)
    }
}
