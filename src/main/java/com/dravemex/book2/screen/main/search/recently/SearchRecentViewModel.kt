/*
 * Holds the saved recent search keywords as LiveData, loading them when the model is created and
 * again on each refresh call.
 */
package com.dravemex.book2.screen.main.search.recently

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.MessageViewModel
import com.dravemex.book2.repository.db.DataCacheRepository
import kotlinx.coroutines.launch

class SearchRecentViewModel : MessageViewModel() {
    val recentList = MutableLiveData<List<String>>()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val list = DataCacheRepository.getInstance()!!.getSearchRecently()
            // toList gives observers a new list rather than the one the cache returned.
            recentList.value = list.toList()
        }
    }
}
