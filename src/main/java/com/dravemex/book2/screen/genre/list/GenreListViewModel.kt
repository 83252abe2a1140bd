/*
 * Holds the genre list for the genre screens, loaded first from a local cache and then from the
 * network. On creation it waits 300 ms, posts any non-empty cached list, then starts loadGenres.
 * Every fetch ends by posting to genres, so observers always get an emission. It also counts
 * selected genres into mSelectedCount and, in submitInterest, sends the selected names to the API,
 * with mLoadState moving from LOADING to DONE around the call.
 */
package com.dravemex.book2.screen.genre.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.common.constants.LoadState
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.repository.db.DataCacheRepository
import com.dravemex.book2.repository.model.Genre
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GenreListViewModel : ViewModel() {
    private val repository by lazy { BookApi() }
    val genres = MutableLiveData<List<Genre>>()
    val mLoadState = MutableLiveData(LoadState.NONE)
    val mSelectedCount = MutableLiveData<Int?>(0)

    init {
        viewModelScope.launch {
            delay(300)
            val data = DataCacheRepository.getInstance()!!.getGenreListData()
            // An empty cache posts nothing, so the screen keeps its spinner until the network
            // fetch posts.
            if (!data.isNullOrEmpty()) {
                genres.value = data
            }
            loadGenres()
        }
    }

    fun updateSelectedCount(position: Int) {
        // The selected flags are toggled on these same objects by the adapter; for example, 2 of 5
        // selected gives 2, and no list yet gives null.
        mSelectedCount.value = genres.value?.count { it.selected }
    }

    fun loadGenres() {
        viewModelScope.launch {
            val data = repository.getGenres().data
            // Only a non-empty fetch replaces the shown list and overwrites the cache. Otherwise the
            // shown list (or an empty one) is posted again, so the screen still ends its spinner.
            if (!data.isNullOrEmpty()) {
                genres.value = data
                DataCacheRepository.getInstance()!!.setGenreListData(data)
            } else {
                genres.value = genres.value ?: emptyList()
            }
        }
    }

    fun submitInterest() {
        mLoadState.value = LoadState.LOADING
        viewModelScope.launch {
            // Only selected genres are sent, by name.
            val selectedNames = genres.value!!.filter { it.selected }.map { it.name!! }
            repository.addInterest(selectedNames)
            mLoadState.value = LoadState.DONE
        }
    }
}
