/*
 * Sends one user-data change to the server based on the "type" input. Only TYPE_BOOKMARK does any
 * work: it reports the book's position, audio index and timestamp. Any other type succeeds without
 * doing anything.
 */
package com.dravemex.book2.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.ext.isInternetError

/**
 * Sau khi NguoiDung thay đổi thông tin nào đó, track nó về server
 * */
class TrackUserDataWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

  private val remoteSource: BookApi = BookApi()

  companion object {
    const val TYPE_BOOKMARK = 1
  }

  override suspend fun doWork(): Result {
    val trackType = inputData.getInt("type", -1)
    return when (trackType) {
      TYPE_BOOKMARK -> {
        trackListening()
      }
      else -> Result.success()
    }
  }

  private suspend fun trackListening(): Result {
    // A missing book_id fails the work at once.
    val bookId = inputData.getString("book_id") ?: return Result.failure()
    // A missing position or index is sent as -1. Only a missing or negative timestamp is rejected.
    val currentPos = inputData.getLong("current_pos", -1L)
    val currentAudioIndex = inputData.getLong("current_audio_index", -1L)
    val timestamp = inputData.getLong("timestamp", -1L)

    if (timestamp < 0){
      // Error case
      return Result.failure()
    }

    val response = remoteSource.trackListening(bookId, currentPos, currentAudioIndex, timestamp)

    // Only internet errors ask WorkManager to retry. Other server errors still return success, so
    // they are not retried.
    return if (response.status.isSuccessful) Result.success()
    else if (!response.status.isSuccessful && response.status.message.isInternetError()) return Result.retry()
    else Result.success()
  }
}
