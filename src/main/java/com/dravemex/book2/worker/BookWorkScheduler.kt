/*
 * Builds and enqueues one-time WorkManager requests for clearing data, downloading audio,
 * resume-calling, syncing bookmarks, tracking playback position and stopping downloads. Each
 * request gets a fixed tag. The "download" and "stop_all" tags also act as guards: before
 * enqueuing those two, the scheduler queries WorkManager and returns early if matching work is
 * still pending. Methods taking a Context do nothing when it is null. The others use
 * SApplication.instance and do nothing, or return null, when it is absent.
 */
package com.dravemex.book2.worker

import android.content.Context
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.dravemex.book2.SApplication
import com.dravemex.book2.common.ext.toJson2
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.Bookmarked
import java.util.Date
import java.util.concurrent.TimeUnit

object BookWorkScheduler {

    /**
     * Work counts as active when it is running, enqueued or blocked, so finished, failed or
     * cancelled work never stops a new request. get() waits on WorkManager's future, so the
     * calling thread blocks. Without an application instance this reports false.
     */
    private fun hasActiveWork(tag: String): Boolean {
        val application = SApplication.instance ?: return false
        val workInfos = WorkManager.getInstance(application).getWorkInfosByTag(tag).get()
        return workInfos.any { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED }
    }

    fun getBookTag(book: Book) = buildTag(book.id)
    fun buildTag(id: String) = "FthRGmFgfy21xdbvz9Gd_$id"
    fun isDownloading(): Boolean = hasActiveWork("download")
    fun isStopAllRequested(): Boolean = hasActiveWork("stop_all")

    /**
     * The LiveData follows only this request, by its id. The empty constraints let the clear run
     * without waiting for network, charging or idle.
     */
    fun enqueueClearAllData(): LiveData<WorkInfo>? {
        val application = SApplication.instance ?: return null
        val constraints = Constraints.Builder().build()
        val workRequest = OneTimeWorkRequestBuilder<ClearAllDataWorker>()
            .setConstraints(constraints)
            .addTag("clear_all")
            .build()
        WorkManager.getInstance(application).enqueue(workRequest)
        return WorkManager.getInstance(application).getWorkInfoByIdLiveData(workRequest.id)
    }

    /**
     * Adds no second request while any "download" work is running, enqueued or blocked.
     */
    fun startDownloadWorker() {
        val application = SApplication.instance ?: return
        if (isDownloading())
            return
        WorkManager.getInstance(application).getWorkInfosByTag("download").get()
        val constraints = Constraints.Builder()
            .build()
        val workRequest = OneTimeWorkRequestBuilder<DownloadAudioWorker>()
            .setConstraints(constraints)
            .addTag("download")
            .build()

        WorkManager.getInstance(application).enqueue(workRequest)
        AppLogger.i(">>>> ${BookWorkScheduler::class.java} > startDownloadWorker: ${workRequest.id}")
    }

    fun enqueuePrepareResume(context: Context?) {
        if(context == null) return
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val workRequest = OneTimeWorkRequestBuilder<PrepareResumeCallingWorker>()
            .setConstraints(constraints)
            .addTag("prepare_resume_calling_worker")
            .build()

        WorkManager.getInstance(context).enqueue(workRequest)
    }

    /**
     * timesRequest defaults to 0 for a first request and is passed to the worker as "repeat",
     * alongside the key.
     */
    fun enqueueResumeCalling(context: Context?, key: String, timesRequest:Int=0) {
        if(context == null) return
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workManager = WorkManager.getInstance(context)
        // Wait one day for the first retries, two days after the fourth
        val time = if(timesRequest > 0) { 24 * (if (timesRequest <= 4) 1 else 2) } else 24

        // For example, timesRequest 0 or 3 gives a 24-hour delay, while timesRequest 5 gives 48
        // hours.
        val workRequest = OneTimeWorkRequestBuilder<ResumeCallingWorker>()
            .setConstraints(constraints)
            .setInitialDelay(time.toLong(), TimeUnit.HOURS)
            .addTag("resume_calling_worker")
            .setInputData(
                workDataOf("resuming_worker_id" to key, "repeat" to timesRequest))
            .build()

        workManager
            .enqueue(workRequest)
    }

    /**
     * An empty list enqueues nothing. With 120 entries, three requests are enqueued with 50, 50
     * and 20 entries, each serialized by toJson2. setRequiresDeviceIdle is applied only from API
     * 23, where it exists.
     */
    fun enqueueSyncBookmarked(context: Context?, bookmarked: List<Bookmarked>) {
        if(context == null) return
        val constraints = Constraints.Builder().apply {
            setRequiresCharging(false)
            if (Build.VERSION.SDK_INT >= 23) {
                setRequiresDeviceIdle(false)
            }
        }.build()
        // A work's input data is limited to 10 KB, so a long list is synced in parts.
        bookmarked.chunked(50).forEach { part ->
            val workRequest = OneTimeWorkRequestBuilder<SyncBookBookmarkedWorker>()
                .setConstraints(constraints)
                .setInputData(workDataOf("bookmarked" to part.toJson2()))
                .addTag("sync_bookmarked")
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }

    /**
     * The timestamp is taken when the request is built, so a run delayed by lack of network still
     * reports the enqueue time. Retries back off exponentially from 30 seconds, roughly 30, 60,
     * then 120 seconds.
     */
    fun enqueueTrackUserData(context: Context?, bookId: String, currentPos: Long, currentAudioIndex: Long) {
        if(context == null) return
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val workRequest = OneTimeWorkRequestBuilder<TrackUserDataWorker>()
            .setConstraints(constraints)
            .addTag("track_user_data")
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS)
            .setInputData(workDataOf("type" to TrackUserDataWorker.TYPE_BOOKMARK,
                "book_id" to bookId, "current_pos" to currentPos, "current_audio_index" to currentAudioIndex, "timestamp" to Date().time))
            .build()

        WorkManager.getInstance(context).enqueue(workRequest)
    }

    /**
     * Repeated calls add only one pending "stop_all" request. No network is required.
     */
    fun stopAllDownloads() {
        val application = SApplication.instance ?: return
        if(isStopAllRequested()) return
        val constraints = Constraints.Builder().apply {
            setRequiresCharging(false)
            if (Build.VERSION.SDK_INT >= 23) {
                setRequiresDeviceIdle(false)
            }
        }.build()

        val workRequest = OneTimeWorkRequestBuilder<StopAllDownloadManagerWorker>()
            .setConstraints(constraints)
            .addTag("stop_all")
            .build()

        WorkManager.getInstance(application).enqueue(workRequest)
    }
}
