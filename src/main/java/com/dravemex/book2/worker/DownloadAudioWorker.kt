/*
 * Works through a stored download queue one item at a time, streaming each audio file into the
 * cache directory while reporting progress through WorkManager progress data and one notification.
 * doWork loops: getNextDownloadItem cleans up or skips unusable rows, the chosen item is marked
 * downloading and stored in downloadItem, then download and writeResponseBodyToDisk copy the
 * bytes. A coroutine started at the beginning listens on event channel 101 and clears downloadItem
 * when a matching cancel arrives, which the copy loop checks before each read. Copy results are 1
 * for finished, -1 for stopped or failed (ends the whole run) and -2 for canceled (moves on to the
 * next item).
 */
package com.dravemex.book2.worker

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.dravemex.book2.common.constants.DownloadStatus
import com.dravemex.book2.common.ext.showAlert
import com.dravemex.book2.util.DeviceHelper
import com.dravemex.book2.dispatcher.BaseEvent as EventData
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.api.FileDownloadService
import com.dravemex.book2.notification.DownloadNotification
import com.dravemex.book2.repository.db.AudioRepo
import com.dravemex.book2.repository.db.BookRepo
import com.dravemex.book2.repository.db.DownloadRepository
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.DownloadItem
import com.dravemex.book2.screen.main.MainActivity
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date

class DownloadAudioWorker(appContext: Context, params: WorkerParameters) :
    AppCoroutineWorker(appContext, params) {
    /**
     * Shared by the doWork loop, the cancel subscriber and the copy loop; null means nothing is
     * downloading or the current item was canceled.
     */
    private var downloadItem: DownloadItem? = null
    /**
     * Created on first use by showDownloadNotification, which doWork calls before any download, so
     * the copy loop's non-null access holds.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    private val notificationManager: NotificationManagerCompat by lazy {
        NotificationManagerCompat.from(applicationContext)
    }

    /**
     * Ends the whole queue: resets every queue row and every downloading audio, removes the
     * notification and posts a completion event with null ids.
     */
    private suspend fun stopDownload() {
        DownloadRepository.getInstance().resetAll()
        AudioRepo.getInstance().resetDownloading()
        notificationManager.cancel(110212)
        EventDispatcher.post(EventData("ACTION_DOWNLOAD_COMPLETED", null, null))
    }

    private fun subscribeDownloadEvent() {
        coroutineScope.launch {
            // Without this channel no cancel events are handled for this run.
            val channel = EventDispatcher.getChannel(101) ?: return@launch
            val subscribe = channel.openSubscription()
            try {
                for (event in subscribe) {
                    // Only cancel events that carry a DownloadItem are considered, and only while
                    // an item is downloading.
                    if (event !is EventData
                        || event.getValue() == null
                        || event.getValue() !is DownloadItem
                        || event.getAction() != "ACTION_DOWNLOAD_CANCELED"
                        || downloadItem == null
                    ) {
                        continue
                    }
                    println("----->>> CANCELED: $event")
                    val downloadItem = event.getValue() as DownloadItem
                    if (downloadItem.id == this@DownloadAudioWorker.downloadItem?.id) {
                        // A cancel takes effect only if id, parentId, subId and url all match the
                        // current item; clearing the field makes the copy loop stop with -2 at its
                        // next chunk.
                        val isCancelItem = (downloadItem.parentId
                                == this@DownloadAudioWorker.downloadItem?.parentId
                                && downloadItem.subId == this@DownloadAudioWorker.downloadItem?.subId
                                && downloadItem.url == this@DownloadAudioWorker.downloadItem?.url)
                        if (isCancelItem) {
                            this@DownloadAudioWorker.downloadItem = null
                        }
                    }
                }
            } finally {
                // Closing the subscription when the coroutine ends keeps the channel from holding
                // this listener.
                subscribe.cancel()
            }
        }
    }

    /**
     * Saves the file path, marks the audio done and drops the queue row; the book is marked done
     * only once no other queued row for it remains.
     */
    private suspend fun updateDownloadCompleted(item: DownloadItem, file: File, book: Book) {
        AudioRepo.getInstance().updateAudioPath(book.id, item.subId.toInt(), file.path)
        AudioRepo.getInstance().updateAudioDownloadState(book.id, item.subId.toInt(), DownloadStatus.done)
        DownloadRepository.getInstance().deleteItem(item)
        val remainingItem = DownloadRepository.getInstance().findByParentId(book.id)
        if (remainingItem == null) {
            BookRepo.getInstance().updateBookDownloadState(book.id, DownloadStatus.done)
        }
        EventDispatcher.post(
            EventData(
                "ACTION_DOWNLOAD_COMPLETED",
                book.id,
                item.subId
            )
        )
    }

    private suspend fun updateDownloadingState(item: DownloadItem) {
        // downloadId is set by doWork just before this call, so the non-null access holds.
        DownloadRepository.getInstance().updateState(
            item.id,
            DownloadStatus.downloading,
            item.downloadId!!
        )
        // Errors from the audio update are swallowed so the start event is still posted.
        try {
            AudioRepo.getInstance()
                .updateAudioDownloadState(item.parentId, item.subId.toInt(), DownloadStatus.downloading)
        } catch (e: Exception) {
        }
        EventDispatcher.post(EventData("ACTION_START_DOWNLOAD_AUDIO", item.parentId, item.subId))
    }

    private suspend fun writeResponseBodyToDisk(
        item: DownloadItem,
        file: File,
        body: ResponseBody
    ): Int {
        // Stays 1 unless a cancel (-2) or a stop (-1) breaks the loop.
        var downloadStatus = 1
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            val fileSize = body.contentLength()
            var fileDownloaded = 0L
            inputStream = body.byteStream()
            outputStream = FileOutputStream(file)
            val fileReader = ByteArray(4096)
            while (true) {
                // the item was canceled from outside
                if (downloadItem == null) {
                    downloadStatus = -2
                    notificationManager.cancel(110212)
                    break
                }
                if (isStopped) {
                    downloadStatus = -1
                    notificationManager.cancel(110212)
                    break
                }
                val read: Int = inputStream.read(fileReader)
                if (read == -1) {
                    outputStream.flush()
                    break
                }
                outputStream.write(fileReader, 0, read)
                fileDownloaded += read.toLong()
                // Each chunk publishes the byte counts together with the item's fields so
                // observers can tell which item the progress belongs to.
                val data = workDataOf(
                    "file_size" to fileSize,
                    "file_downloaded" to fileDownloaded,
                    "download_item_id" to downloadItem!!.id,
                    "download_title" to downloadItem!!.title,
                    "download_name" to downloadItem!!.name,
                    "download_id" to downloadItem!!.downloadId,
                    "download_parent_id" to downloadItem!!.parentId,
                    "download_sub_id" to downloadItem!!.subId,
                    "download_type" to downloadItem!!.type,
                    "download_url" to downloadItem!!.url
                )
                setProgress(data)
                notificationBuilder?.setProgress(
                    fileSize.toInt(),
                    fileDownloaded.toInt(),
                    false
                )
                notificationManager.notify(110212, notificationBuilder!!.build())
            }
            return downloadStatus
        } catch (e: IOException) {
            e.printStackTrace()
            showErrorDelayed(e)
            return -1
        } finally {
            // Streams are closed on every path; doWork deletes the partial file when the result is
            // negative.
            inputStream?.close()
            outputStream?.close()
        }
    }

    private fun showDownloadNotification(item: DownloadItem) {
        if (notificationBuilder == null) {
            notificationBuilder = DownloadNotification().buildNotification()
        }
        notificationBuilder!!.setContentTitle(item.title)
        notificationBuilder!!.setContentText(item.name)
        notificationManager.notify(110212, notificationBuilder!!.build())
    }

    private fun showErrorDelayed(e: Exception) {
        // The alert is posted to the main looper after 500 ms; showErrorMessage skips it if the
        // worker has stopped by then.
        Handler(Looper.getMainLooper()).postDelayed({
            showErrorMessage(
                this@DownloadAudioWorker,
                e
            )
        }, 500)
    }

    private fun getFileNameFromUrl(url: String): String {
        val lastIndexOfStart: Int = url.lastIndexOf("/") + 1
        val lastIndexOfEnd: Int = url.indexOf("?")
        return if (lastIndexOfEnd > 0) {
            return url.substring(lastIndexOfStart, lastIndexOfEnd)
        } else {
            url.substring(lastIndexOfStart)
        }
    }

    private suspend fun deleteAndGetNextDownloadItem(item: DownloadItem): DownloadItem? {
        DownloadRepository.getInstance().deleteItem(item)
        return getNextDownloadItem()
    }

    private suspend fun download(item: DownloadItem, file: File): Int {
        return try {
            val dir = item.url!!.substringBeforeLast("/") + "/"
            val service = FileDownloadService.createService(dir)
            val call = service.download(item.url!!.substringAfterLast("/"))
            writeResponseBodyToDisk(item, file, call!!)
        } catch (e: Exception) {
            e.printStackTrace()
            showErrorDelayed(e)
            -1
        }
    }

    /**
     * Returns the first queued item only if its book exists and its audio has no file yet;
     * otherwise the item is deleted and the lookup repeats.
     */
    private suspend fun getNextDownloadItem(): DownloadItem? {
        // FIND THE FIRST ITEM
        val item = DownloadRepository.getInstance().findFirstItem()
        // An empty queue or a blank url on the first row both end the search, leaving that row in
        // place.
        if (item == null) {
            return null
        } else if (item.url.isNullOrBlank()) {
            return null
        } else {
            // CHECK AUDIO AND BOOK
            val book = BookRepo.getInstance().getBookById(item.parentId)
            if (book == null) {
                return deleteAndGetNextDownloadItem(item)
            } else {
                val audio = AudioRepo.getInstance().getAudio(book.id, item.subId.toInt())
                if (audio != null && audio.file.isNullOrBlank()) {
                    return item
                } else if (audio != null) {
                    // already on disk (queued again from the playlist): it ends as downloaded
                    updateDownloadCompleted(item, File(audio.file!!), book)
                    return getNextDownloadItem()
                } else {
                    return deleteAndGetNextDownloadItem(item)
                }
            }
        }
    }

    override suspend fun doWork(): Result {
        // The cancel listener is started once per run and lives in the worker's coroutine scope.
        subscribeDownloadEvent()
        while (true) {
            if (this.isStopped) {
                notificationManager.cancel(110212)
                return Result.success()
            } else {
                val item = getNextDownloadItem()
                // A non-negative downloadId marks a row already in progress, so the run ends
                // instead of starting it again.
                if (item == null || (item.downloadId != null && item.downloadId!! >= 0) || item.url.isNullOrBlank()) {
                    notificationManager.cancel(110212)
                    return Result.success()
                }
                showDownloadNotification(item)
                // The current time serves as the download id that updateDownloadingState stores.
                item.downloadId = Date().time
                updateDownloadingState(item)
                // Set only after the state update, so cancel events arriving earlier are ignored
                // by the subscriber.
                downloadItem = item
                val destinationFile = File(
                    DeviceHelper.getCacheDirectory(applicationContext),
                    getFileNameFromUrl(item.url!!)
                )
                try {
                    val resourceDownloadStatus = download(item, destinationFile)
                    // A negative result leaves no partial file behind; -2 continues the loop with
                    // the next queued item.
                    if (resourceDownloadStatus < 0) {
                        notificationManager.cancel(110212)
                        destinationFile.delete()
                        // -2: the item was canceled, go on with the next one
                        if (resourceDownloadStatus != -2) {
                            // A stop or failure resets the whole queue and ends the run.
                            stopDownload()
                            downloadItem = null
                            return Result.success()
                        }
                    } else {
                        // The book is read again because it may have been removed during the
                        // download; then all its queued rows are dropped.
                        val book = BookRepo.getInstance().getBookById(item.parentId)
                        if (book == null) {
                            destinationFile.delete()
                            DownloadRepository.getInstance().deleteByParentId(item.parentId)
                        } else {
                            updateDownloadCompleted(item, destinationFile, book)
                        }
                    }
                    downloadItem = null
                } catch (e: Exception) {
                    // A repository error clears the current item and the loop goes on with the
                    // next one.
                    downloadItem = null
                    e.printStackTrace()
                }
            }
        }
    }

    override fun cancelWork() {
        // The notification is removed before the base cancellation runs.
        notificationManager.cancel(110212)
        super.cancelWork()
    }

    companion object {
        /**
         * Timeouts and unknown hosts get the connection message; any other error gets the generic
         * one, and nothing is shown when no activity is available.
         */
        private fun showErrorMessage(worker: DownloadAudioWorker, e: Exception) {
            if (worker.isStopped) {
                return
            }
            var message = "something went wrong!"
            if (e is SocketTimeoutException || e is UnknownHostException) {
                message = "internet connection error!"
            }
            MainActivity.getActivityReference()?.get()?.showAlert("Download failure, $message")
        }
    }
}
