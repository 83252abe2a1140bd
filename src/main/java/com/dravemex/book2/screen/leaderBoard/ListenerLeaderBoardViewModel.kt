/*
 * Loads the listener leaderboard in one request, numbers each entry by its rank and publishes the
 * list with ads and a footer added. The load state is REFRESHING for the whole request and NONE
 * once the items are published.
 */
package com.dravemex.book2.screen.leaderBoard

import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.AdInjectingViewModel
import com.dravemex.book2.common.ext.isNotSuccess
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import kotlinx.coroutines.launch

class ListenerLeaderBoardViewModel : AdInjectingViewModel() {

    fun refresh() {
        loadState.value = RefreshState.REFRESHING
        viewModelScope.launch {
            val response = repository.getListenerLeaderBoard()
            // A message that is not a success is shown as a toast, but the response data is still
            // processed below.
            if (response.status.message.isNotSuccess()) {
                messages.value = ConsumableEvent(CommandAction.SHOW_TOAST, response.status.message)
            }
            hasMorePages = false
            // Ranks start at 1 and are assigned before ads are inserted, so ads do not shift the
            // numbering; a null data list is skipped.
            response.data?.forEachIndexed { index, listenerLeaderBoard ->
                listenerLeaderBoard.position = index + 1
            }
            itemsLiveData.value = insertAdsWithFooter(response.data)
            loadState.value = RefreshState.NONE
        }
    }
}
