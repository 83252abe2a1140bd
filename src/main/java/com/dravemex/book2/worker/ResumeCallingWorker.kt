/*
 * Sends a reminder notification to resume the last listened book, then schedules itself again. It
 * reads the day key and the repeat count from input data. It then checks that day's first-play
 * record in DataCacheRepository and the newest bookmark. Finally it marks the record as sent and
 * enqueues the next run through BookWorkScheduler. Every exit except a missing key returns
 * success, so WorkManager does not retry.
 */
package com.dravemex.book2.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dravemex.book2.notification.BaseNotification
import com.dravemex.book2.repository.db.AppDatabase
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.repository.db.DataCacheRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Runs a day (later two days) after the first play of a day, keyed by that day's
 * "first_play_in_date_dd_MM_yyyy". Shows a "resume listening" notification for the last listened
 * book, then enqueues the next call with repeat + 1.
 */
class ResumeCallingWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * Builds a key in the same form as the input key, from the calendar day of time in the
     * device's default time zone.
     */
    private fun getDatePlayKey(time: Long): String =
        "first_play_in_date_" + SimpleDateFormat("dd_MM_yyyy", Locale.getDefault()).format(Date(time))

    override suspend fun doWork(): Result {
        // Without a key there is no record to check, so this is the only failure result.
        val key = inputData.getString("resuming_worker_id") ?: return Result.failure()
        val repeat = inputData.getInt("repeat", 0)

        // The day's record is gone once the data was cleared, and then the calls end.
        val firstTimePlayInDate = DataCacheRepository.getInstance().getFirstTimePlayInDate(key)
            ?: return Result.success()
        // The first call for a day goes out once, even if that day's preparing ran twice.
        if (repeat == 0 && firstTimePlayInDate.sent) return Result.success()

        // Newest bookmark first, so this is the last listened book.
        val bookmark = AppDatabase.getDatabase()!!.getBookmarkDao().getAllBookmarks().firstOrNull()
            ?: return Result.success()
        // Listening on a later day started that day's own calls, so these end.
        if (bookmark.updated > firstTimePlayInDate.time && getDatePlayKey(bookmark.updated) != key) {
            return Result.success()
        }
        val book = AppRepo.getBookById(bookmark.bookId) ?: return Result.success()

        // Tapping opens StartingActivity with this JSON under "nof_data"; MainActivity opens the
        // book by item_id and logs the resume_listening campaign.
        val json = JSONObject()
        json.put("title", "Resume listening")
        json.put("body", book.title)
        json.put("item_id", book.id)
        json.put("utm_campaign", "resume_listening")
        json.put("utm_medium", "notification")
        BaseNotification().showNotification(json)

        // Keeps the original time and sets sent, which the repeat == 0 check above reads on a
        // later run.
        DataCacheRepository.getInstance().setFirstTimePlayInDate(key, firstTimePlayInDate.time, true)
        BookWorkScheduler.enqueueResumeCalling(applicationContext, key, repeat + 1)
        return Result.success()
    }
}
