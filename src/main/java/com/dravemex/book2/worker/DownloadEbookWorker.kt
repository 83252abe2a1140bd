/*
 * Downloads one book's ebook file as a WorkManager foreground task, then moves it into place and
 * posts a completion notification. doWork reads the book id from the input data, loads the book,
 * derives a notification id and fetches a cover bitmap. It then calls download, which streams the
 * response body into a temp file through writeResponseBodyToDisk. That method reports progress and
 * refreshes the foreground notification after each chunk. Only when the write returns 1 is the
 * temp file copied over the final ebook file; title, largeIcon and notificationId are set in
 * doWork before any notification is built.
 */
package com.dravemex.book2.worker

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.bumptech.glide.request.RequestOptions
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.SApplication
import com.dravemex.book2.api.FileDownloadService
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.notification.createChannel
import com.dravemex.book2.repository.db.BookRepo
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.screen.starting.StartingActivity
import com.dravemex.book2.util.EbookFileHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody

class DownloadEbookWorker(appContext: Context, params: WorkerParameters) :
    AppCoroutineWorker(appContext, params) {

    private val notificationManager =
        applicationContext.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

    /**
     * Assigned in doWork before the download starts; building a notification earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var title: String
    private var largeIcon: Bitmap? = null

    private var ebookId: String? = null
    private var book: Book? = null


    /**
     * Runs at construction, so the channel exists before the first setForeground call posts to it.
     */
    init {
        notificationManager.createChannel(
            NOTIFICATION_CHANNEL,
            NOTIFICATION_CHANNEL_DESCRIPTION,
            applicationContext.getString(R.string.notification_download_channel_description)
        )
    }

    /**
     * Lazy, so the options are built only when the book has a cover URL; the fallback drawable is
     * shown when the load model is null.
     */
    private val glideOptions by lazy {
        RequestOptions()
            .fallback(R.drawable.ic_notification)
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
    }

    /**
     * Replaced in doWork. The progress notification uses this id and the completion notification
     * uses this id plus 1, so the finished notice does not overwrite the foreground one.
     */
    private var notificationId = 0

    companion object {
        const val NOTIFICATION_CHANNEL = "com.dravemex.book2.DOWNLOAD"
        const val NOTIFICATION_CHANNEL_DESCRIPTION = "Audiobook download notification"
        const val KEY_EBOOK_ID = "T1puc2hRRW1QVkVLcUN0ZGZLNUI="
        const val KEY_FILE_SIZE = "file_size"
        const val KEY_PROGRESS = "progress"
    }

    override suspend fun doWork(): Result {
        // Get id and check
        ebookId = inputData.getString(KEY_EBOOK_ID)
        // A missing or blank id fails at once and puts the message under the "ms" key in the
        // output data.
        if (ebookId.isNullOrBlank()) {
            return Result.failure(workDataOf("ms" to applicationContext.getString(R.string.error_not_found_book)))
        }

        book = BookRepo.getInstance()!!.getBookById(ebookId!!)

        if (book == null) {
            return Result.failure(workDataOf("ms" to applicationContext.getString(R.string.error_not_found_book)))
        }

        // Joining the WorkRequest id with the ebook id gives a per-run value. A negative hash is
        // negated, so for example -42 becomes 42.
        notificationId = "${id}_${ebookId}".hashCode()
        if (notificationId < 0)
            notificationId *= -1

        title = "Download ebook: ${book!!.title}"
        val imageUrl = book!!.image
        if (!imageUrl.isNullOrBlank()) {
            // Blocks until a 144x144 bitmap loads. Any exception leaves largeIcon null, and the
            // download goes on without a cover.
            largeIcon = try {
                GlideImages.with(applicationContext)
                    .applyDefaultRequestOptions(glideOptions)
                    .asBitmap()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                    .load(imageUrl)
                    .submit(144, 144).get()
            } catch (e: Exception) {
                null
            }
        }
        // A null temp file ends the work as failure with the same message as a missing book.
        val tempEbookFile =
            EbookFileHelper.getTempEbookFile(applicationContext, book!!.id, book?.ebook)
                ?: return Result.failure(workDataOf("ms" to applicationContext.getString(R.string.error_not_found_book)))

        // Download and notify result
        val downloadResult = download(tempEbookFile)

        // Only 1 means the body was fully written. The -1 from either download method gives
        // Result.failure() with no output data, and the temp file is not touched.
        if (downloadResult == 1) {
            val realEbookFile =
                EbookFileHelper.getEbookFile(applicationContext, book!!.id, book?.ebook)!!
            // Passing true overwrites an existing ebook file; the temp file is deleted only after
            // the copy returns.
            tempEbookFile.copyTo(realEbookFile, true)
            tempEbookFile.delete()
            showCompletedNotification()
            return Result.success()
        }

        return Result.failure()
    }

    /**
     * Any exception from creating the service, making the call or the non-null assertions is
     * turned into -1 here.
     */
    private suspend fun download(destinationFile: File): Int {
        return try {
            writeResponseBodyToDisk(
                destinationFile, FileDownloadService
                    .createService().download(book!!.ebook!!)!!
            )
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    private suspend fun writeResponseBodyToDisk(
        destinationFile: File,
        body: ResponseBody
    ): Int {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            val fileReader = ByteArray(4096)
            // contentLength is -1 when the length is unknown. In that case the progress text
            // becomes "..." instead of a percentage.
            val fileSize = body.contentLength()
            inputStream = body.byteStream()
            outputStream = FileOutputStream(destinationFile)
            var fileSizeDownloaded: Long = 0
            while (true) {
                val read = inputStream.read(fileReader)

                if (read == -1) {
                    break
                }

                outputStream.write(fileReader, 0, read)

                fileSizeDownloaded += read.toLong()

                // Progress data and the foreground notification are refreshed after every read of
                // up to 4096 bytes. For example, 2048 of 8192 bytes yields "Progress 25%".
                setProgress(
                    workDataOf(
                        KEY_EBOOK_ID to ebookId,
                        KEY_FILE_SIZE to fileSize.toInt(),
                        KEY_PROGRESS to fileSizeDownloaded.toInt()
                    )
                )

                val progress =
                    if (fileSize > 0) "${(fileSizeDownloaded / fileSize.toDouble() * 100).toInt()}%"
                    else "..."
                setForeground(createProgressInfo("Progress $progress"))
            }
            outputStream.flush()
            return 1
        } catch (e: IOException) {
            e.printStackTrace()
            return -1
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
    }

    private fun createProgressInfo(progress: String): ForegroundInfo {
        return ForegroundInfo(notificationId, buildNotification(progress))
    }

    private fun buildNotification(progress: String): Notification {
        // The Cancel action fires WorkManager's cancel intent for this work id. setOngoing keeps
        // the notification from being swiped away while the download runs.
        val intent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        val newIntent = Intent(SApplication.instance!!, StartingActivity::class.java)
        val contentPendingIntent = PendingIntent.getActivity(
            SApplication.instance!!,
            0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL)
            .setContentTitle(title)
            .setTicker(title)
            .setContentText(progress)
            .setLargeIcon(largeIcon)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(contentPendingIntent)
            .setAutoCancel(true)
            .setOngoing(true)
            .addAction(
                org.fbreader.common.R.drawable.ic_times,
                "Cancel",
                intent
            )
        return builder.build()
    }

    private fun buildCompletedNotification(): Notification {
        val newIntent = Intent(applicationContext, StartingActivity::class.java)

        val contentPendingIntent = PendingIntent.getActivity(
            applicationContext, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL)
            .setContentTitle(title)
            .setTicker(title)
            .setContentText("Completed \u2713")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(contentPendingIntent)
            .setAutoCancel(true)
        // The icon is set only when the cover loaded, because largeIcon stays null when the URL
        // was blank or the load failed.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }
        return builder.build()
    }

    private fun showCompletedNotification() {
        notificationManager.notify(notificationId + 1, buildCompletedNotification())
    }

    /**
     * Clears the completion notification posted under notificationId + 1 before handing off to the
     * base implementation.
     */
    override fun cancelWork() {
        notificationManager.cancel(notificationId + 1)
        super.cancelWork()
    }
}
