/*
 * Loads the download list, adds ad rows to it and publishes the result through downloadItems, next
 * to an isDownloading flag taken from BookWorkScheduler. subscribeDownloadSubject loads once, then
 * reloads the list and the flag on every event from channel 101. removeDownloadItem deletes one
 * record, posts a cancel event, resets that audio's state, works out the book's download state
 * again and reloads.
 */
package com.dravemex.book2.screen.downloader

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.MessageViewModel
import com.dravemex.book2.common.constants.DownloadStatus
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.dispatcher.BaseEvent as EventData
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.repository.db.AudioRepo
import com.dravemex.book2.repository.db.BookRepo
import com.dravemex.book2.repository.db.DownloadRepository
import com.dravemex.book2.repository.model.DownloadItem
import com.dravemex.book2.worker.BookWorkScheduler
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

class ListDownloadViewModel : MessageViewModel() {

    /**
     * Counts the ad rows added by the latest insertAds call and gives each ad a distinct "ads_N"
     * id and selected value; an empty list resets it to 1.
     */
    var adCount = 1

    val downloadItems = MutableLiveData<List<DownloadItem>>()
    val isDownloading = MutableLiveData<Boolean>()
    /**
     * Adds an ad after index 2 and after each index above 9 that divides by 11. For example, 12
     * items get ads_1 after index 2 and ads_2 after index 11. One or two items get ads_1 at the
     * end, and null or empty input returns an empty list.
     */
    private fun insertAds(downloadItems: List<DownloadItem>?): List<DownloadItem> {
        val items = mutableListOf<DownloadItem>()

        if (!downloadItems.isNullOrEmpty()) {
            adCount = 0
        }

        downloadItems?.forEachIndexed { index, item ->
            items.add(item)
            // ads:
            if (index == 2 || (index > 9 && index % 11 == 0)) {
                adCount++
                items.add(DownloadItem(0L).apply {
                    parentId = "ads_${adCount}"
                    selected = adCount
                })
            }
        }
        if (downloadItems.isNullOrEmpty()) {
            adCount = 1
        } else {
            if (adCount < 1) {
                adCount++
                items.add(DownloadItem(0L).apply {
                    parentId = "ads_${adCount}"
                    selected = adCount
                })
            }
        }

        return items
    }

    fun loadDownloads() {
        viewModelScope.launch {
            // The !! throws if the repository has no instance.
            val result = DownloadRepository.getInstance()!!.listPage(0, 1000)
            downloadItems.value = insertAds(result)
        }
    }

    fun removeDownloadItem(downloadItem: DownloadItem?) {
        downloadItem ?: return
        viewModelScope.launch {
            // delete the download record
            val updated = DownloadRepository.getInstance()!!.deleteItem(downloadItem)
            AppLogger.LOGGER.debug("downloadDeleted: $updated")
            // send event canceled
            EventDispatcher.post(
                EventData(
                    "ACTION_DOWNLOAD_CANCELED",
                    downloadItem.parentId,
                    downloadItem
                )
            )
            // update audio
            val audioRepository = AudioRepo.getInstance()!!
            // update audio download state to none
            val bookId = downloadItem.parentId
            // subId is turned into the audio's index within the book named by the item's parentId.
            val audioUpdated = audioRepository.updateAudioDownloadState(
                bookId = bookId,
                index = downloadItem.subId.toInt(),
                state = DownloadStatus.none
            )
            AppLogger.LOGGER.debug("audioUpdated: $audioUpdated")
            // update book status_download
            val audios =
                AudioRepo.getInstance()!!.getAudiosByBookId(bookId)
            // The book becomes done when some audio still has a state (null counts as none) and
            // none is waiting or downloading. It stays unchanged while any audio is waiting or
            // downloading, and becomes none when no audio has a state.
            val existingDownloadedAudio =
                audios?.filter { (it.downloadState ?: DownloadStatus.none) != DownloadStatus.none }
            if (!existingDownloadedAudio.isNullOrEmpty()) {
                val existingDownloadingOrWaitingAudio =
                    audios?.filter {
                        it.downloadState == DownloadStatus.waiting || it.downloadState == DownloadStatus.downloading
                    }
                if (existingDownloadingOrWaitingAudio.isNullOrEmpty()) {
                    BookRepo.getInstance()!!.apply {
                        updateBookDownloadState(bookId, state = DownloadStatus.done)
                    }
                }
            } else {
                BookRepo.getInstance()!!.apply {
                    updateBookDownloadState(bookId, state = DownloadStatus.none)
                }
            }
            loadDownloads()
        }
    }

    fun subscribeDownloadSubject() {
        viewModelScope.launch {
            // After the first load, this coroutine waits in consumeEach until viewModelScope is
            // cancelled, and each call opens another subscription.
            loadDownloads()
            updateDownloadingState()
            // refresh whenever a download event arrives
            EventDispatcher.getChannel(101).openSubscription()
                .consumeEach {
                    loadDownloads()
                    updateDownloadingState()
                }
        }
    }

    fun updateDownloadingState() {
        isDownloading.value = BookWorkScheduler.isDownloading()
    }
}
