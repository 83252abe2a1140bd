/*
 * Stops all downloads and announces that they have ended. The cancellation by tag is awaited
 * first, so it is recorded before the repositories reset their states. The download notification
 * is then removed, and ACTION_DOWNLOAD_COMPLETED is posted through the event dispatcher.
 */
package com.dravemex.book2.worker

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.await
import com.dravemex.book2.dispatcher.BaseEvent as EventData
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.repository.db.AudioRepo
import com.dravemex.book2.repository.db.DownloadRepository

/**
 * Stops every download: the "download" work is cancelled, then the states are reset the same way
 * DownloadAudioWorker does when it stops, so the items stay queued for a later start.
 */
class StopAllDownloadManagerWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // await() suspends until WorkManager has applied the cancellation.
        WorkManager.getInstance(applicationContext).cancelAllWorkByTag("download").await()
        DownloadRepository.getInstance().resetAll()
        AudioRepo.getInstance().resetDownloading()
        NotificationManagerCompat.from(applicationContext).cancel(110212)
        EventDispatcher.post(EventData("ACTION_DOWNLOAD_COMPLETED", null, null))
        return Result.success()
    }
}
