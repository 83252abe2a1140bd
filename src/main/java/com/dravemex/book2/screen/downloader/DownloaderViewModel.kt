/*
 * Holds one book's chapter list for a download sheet, queues chapters for download and reloads the
 * list from the audio store when download events arrive. subscribeDownloadStatusByBook has to run
 * first, because getListAudio will only reload once bookId and a non-empty list are set.
 * downloadAudios saves a new book, adds a waiting queue row for each chapter, marks it waiting,
 * then reloads the list and starts the worker. checkDownloadItemOnQueue and clearAllDownloadState
 * both reset the downloading flags and the queue.
 */
package com.dravemex.book2.screen.downloader

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.SApplication
import com.dravemex.book2.common.constants.DownloadStatus
import com.dravemex.book2.common.constants.MediaType
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.repository.db.AudioRepo
import com.dravemex.book2.repository.db.BookRepo
import com.dravemex.book2.repository.db.DownloadRepository
import com.dravemex.book2.repository.model.Audio
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.DownloadItem
import com.dravemex.book2.worker.BookWorkScheduler
import java.util.Date
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

class DownloaderViewModel : ViewModel() {
    /**
     * Stays null until subscribeDownloadStatusByBook sets it, and getListAudio won't reload while
     * it is null or empty.
     */
    val audios = MutableLiveData<List<Audio>?>(null)
    val alert = MutableLiveData<ConsumableEvent<Any?>>()

    private val working = MutableLiveData<Boolean>()

    private var bookId :String?= null

    fun checkDownloadItemOnQueue() {
        this.viewModelScope.launch {
            val item = DownloadRepository.getInstance()!!.findFirstItem()
            if (item != null) {
                AudioRepo.getInstance()!!.resetDownloading()
                DownloadRepository.getInstance()!!.resetAll()

                // The reset and this one-shot prompt happen only when the queue held at least one
                // item.
                alert.value = ConsumableEvent(CommandAction.SHOW_ALERT_PROMPT_CONTINUE_DOWNLOAD, null)
            }
        }
    }

    fun clearAllDownloadState() {
        this.viewModelScope.launch {
            AudioRepo.getInstance()!!.resetDownloading()
            DownloadRepository.getInstance()!!.resetAll()
        }
    }

    fun hasPendingDownloads(): Boolean {
        // Elvis binds tighter than the comparison, so a null list counts as 0 and gives false;
        // states [none, done, ""] count 2 and give true.
        return audios.value?.count { a -> a.downloadState == DownloadStatus.none || a.downloadState.isNullOrBlank() } ?: 0 > 0
    }

    fun downloadAudio(book : Book?, audio : Audio?){
        if(book!=null && audio!=null){
            downloadAudios(book, listOf(audio))
        }
    }
    fun downloadAudios(book: Book?, list: List<Audio>?) {
        // Null or empty input queues nothing and launches no coroutine.
        if(book==null || list == null || list.isEmpty()) return
        this.viewModelScope.launch {
            val storedBook = BookRepo.getInstance()!!.getBookById(book.id)
            // Only a book not yet stored is saved as waiting and bookmarked, and its tracking is
            // queued, with -1 for both numeric arguments.
            if (storedBook == null) {
                book.downloadState = DownloadStatus.waiting
                book.bookmarked = 1
                AppRepo.bookmarkBook(book, -1,-1)
                BookWorkScheduler.enqueueTrackUserData(SApplication.instance, book.id, -1,-1)
            }
            list.forEach {
                // The chapter index is stored as text, and the current epoch milliseconds are the
                // queue timestamp.
                val downloadItem = DownloadItem(book.id, it.index.toString(), it.name, book.title, it.audio, null, DownloadStatus.waiting, MediaType.audioType
                    , Date().time)
                DownloadRepository.getInstance()!!.insert(downloadItem)
                AudioRepo.getInstance()!!.updateAudioDownloadState(book.id, it.index, DownloadStatus.waiting)
            }
            // Reloads so the sheet shows the new waiting states.
            getListAudio()

            // The download worker starts only when the application instance is non-null.
            SApplication.instance?.apply {
                BookWorkScheduler.startDownloadWorker()
            }
        }
    }

    fun getListAudio() {
        val id = this.bookId
        if(id.isNullOrBlank()) return
        if (this.audios.value == null || this.audios.value!!.isEmpty()) {
            return
        }
        this.viewModelScope.launch {
            val storedAudios = AudioRepo.getInstance()!!.getAudiosByBookId(bookId!!)
            // a book not stored (yet) has no rows: its chapters stay as the sheet got them
            if (storedAudios.isNotEmpty()) this@DownloaderViewModel.audios.value = storedAudios.sortedBy { it.index }
        }
    }

    fun subscribeDownloadStatusByBook(bookId : String?, list: List<Audio>?) {
        this.bookId = bookId
        this.audios.value = list
        this.viewModelScope.launch {
            updateWorkingState()
            // Refresh state and list on every download event
            EventDispatcher.getChannel(101).consumeEach {
                updateWorkingState()
                getListAudio()
            }
        }
    }

    fun updateWorkingState(){
        this.working.value = BookWorkScheduler.isDownloading()
    }
}
