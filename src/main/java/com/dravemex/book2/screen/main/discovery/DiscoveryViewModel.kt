/*
 * Feeds the discovery screen: on creation it posts cached genres, then any cached homepage, then
 * asks the inherited repository for a fresh homepage. Every homepage list, whether cached or
 * fetched, passes through decorateHomeItems, which adds a header item and ad-slot markers before
 * posting to the inherited itemsLiveData. An empty response falls back to the cache, so the screen
 * keeps its content when the fetch yields nothing.
 */
package com.dravemex.book2.screen.main.discovery

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.AdInjectingViewModel
import com.dravemex.book2.common.ext.isNotSuccess
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.repository.db.DataCacheRepository
import com.dravemex.book2.repository.model.Genre
import com.dravemex.book2.repository.model.HomeItem
import kotlinx.coroutines.launch

class DiscoveryViewModel : AdInjectingViewModel() {

    val genres = MutableLiveData<List<Genre>>()

    init {
        // get data
        viewModelScope.launch {
            DataCacheRepository.getInstance()!!.getGenreListData()
                ?.takeIf { it.isNotEmpty() }?.also { cached ->
                    genres.postValue(cached)
                }
            // The cache is applied first so the list can show before the network call started by
            // getHomeItems returns.
            setHomeFromCached()
            getHomeItems()
        }
    }

    /**
     * Expects a non-empty list, since last() throws on an empty one; both callers filter out empty
     * lists first. Example with 10 items: the header makes 11, an ad slot at index 3 makes 12, and
     * one at index 7 makes 13. With 4 items, only the first ad slot is added, because the size
     * reaches 6 and not 8.
     */
    private fun decorateHomeItems(items: List<HomeItem>) {
        val itemList: MutableList<Any> = items.toMutableList()
        // 1005: header item, 1004: ad slot
        if (itemList.last() is HomeItem
            && (itemList.last() as HomeItem).viewType != 1005
        ) {
            itemList.add(0, HomeItem(null, null, 1005, null, null, null))
        }
        if (itemList.size > 3 && itemList[3] != 1004) {
            itemList.add(3, 1004)
        }
        if (itemList.size > 7 && itemList[7] != 1004) {
            itemList.add(7, 1004)
        }

        itemsLiveData.postValue(itemList)
    }

    private suspend fun setHomeFromCached(): Boolean {
        return DataCacheRepository.getInstance()!!.getHomepageData()
            ?.takeIf { it.isNotEmpty() }?.let {
                decorateHomeItems(it)
                true
            } ?: false
    }

    fun getHomeItems() {
        viewModelScope.launch {
            val response = repository.getHomepage()
            if (response.data.isNullOrEmpty()) {
                if (response.status.message.isNotSuccess()) {
                    messages.postValue(ConsumableEvent(CommandAction.SHOW_TOAST, response.status.message))
                }
                val cacheLoaded = setHomeFromCached()
                if(!cacheLoaded) itemsLiveData.postValue(itemsLiveData.value) // still submit older data;
            } else {
                decorateHomeItems(response.data!!)
                // The raw list is cached, not the decorated one, so the header and ad slots are
                // added again each time it is reloaded.
                DataCacheRepository.getInstance()!!.setHomepageData(response.data!!)
            }
        }
    }

}
