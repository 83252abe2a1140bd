/*
 * Runs the app's once-a-day start-up step. It builds a key from the local date and looks it up in
 * DataCacheRepository. Only when nothing is stored under the key does it save the current time and
 * have BookWorkScheduler enqueue resume calling. Later runs on the same day find the stored time
 * and stop.
 */
package com.dravemex.book2.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dravemex.book2.repository.db.DataCacheRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lần đầu mở app trong ngày
 */
class PrepareResumeCallingWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    /**
     * The key depends only on the day, month and year, so every run on the same local day gets the
     * same key.
     */
    private fun getDatePlayKey(): String {
        return try {
            "first_play_in_date_" + SimpleDateFormat(
                "dd_MM_yyyy", Locale.getDefault()
            ).format(Date().getTime())
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    override suspend fun doWork(): Result {
        val lastTimeOpenInDate = getDatePlayKey()

        // A blank key, returned when formatting fails, ends the work as a success with nothing
        // recorded.
        if (lastTimeOpenInDate.isNullOrBlank()) {
            return Result.success()
        }

        val dataCacheRepository = DataCacheRepository.getInstance()
        // If getInstance returns null, this value is null and the run counts as the day's first.
        // The enqueue below then still runs.
        val firstTimePlayInDate = dataCacheRepository?.getFirstTimePlayInDate(lastTimeOpenInDate)
        if (firstTimePlayInDate != null) {
            return Result.success()
        }

        DataCacheRepository.getInstance()?.setFirstTimePlayInDate(lastTimeOpenInDate, Date().time)
        BookWorkScheduler.enqueueResumeCalling(
            applicationContext, lastTimeOpenInDate
        )

        return Result.success()
    }

}
