package com.dravemex.book2.player

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import com.bumptech.glide.load.o.j_2
import com.bumptech.glide.r.h_2
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.core.ext.showToast
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.player.playlist.PlaylistBuilder
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.worker.BookWorkScheduler
import g.a.a.b.b1.a.a
import g.a.a.b.i1.r
import g.a.a.b.l0
import g.a.a.b.n0
import g.a.a.b.x
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.d1
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext

/**
 * When starting playback, it's necessary to download some images for notification and building a queue list containing
 * song info.
 */
class PlaybackPreparer(val context: Context,
                       val player: x,
                       val dataSourceFactory: r
) : a.h_2, CoroutineScope {
  private val tag = "PlaybackPreparer"
  override val coroutineContext: CoroutineContext get() = d1.a()
  private val imageLoader: ImageRequestManager by lazy {
    GlideImages.with(context)
  }

  private val defaultOptions by lazy {
    h_2()
        .i(R.drawable.default_art)
        .g(j_2.c_4)
  }

  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

  private val sleepCheckRunnable: Runnable by lazy {
    Runnable {
      // The stored sleep time is compared with the current epoch time, so it works as a deadline.
      // More than one second left schedules another check; otherwise playback is paused.
      if (MediaService.getRemainingSleepTime() - Date().time > 1000) {
        tickSleepTimer()
      } else {
        player.q(false)
      }
    }
  }

  override fun d(
    controlDispatcher: n0?,
    controller: g.a.a.b.r?,
    command: String?,
    extras: Bundle?,
    cb: ResultReceiver?
  ): Boolean {
    if (controlDispatcher == null || command == null) {
      return false
    }
    if ("com.example.book2.ACTION_SET_SPEED" == command && extras != null) {
      val speed = extras.getFloat("speed", 1.0F)
      controlDispatcher.f(l0(speed))
    } else if ("com.example.book2.ACTION_SET_SLEEPER" == command) {
      tickSleepTimer()
    }
    // This returns false even when the command was handled.
    return false
  }

  private fun tickSleepTimer(): Boolean {
    // remove old runnable if have
    mainHandler.removeCallbacks(sleepCheckRunnable)
    // A negative value means no sleep timer, so no check is scheduled and any earlier one stays
    // cancelled.
    if (MediaService.getRemainingSleepTime() < 0) {
      return true;
    }
    return mainHandler.postDelayed(sleepCheckRunnable, 1000L)
  }

  // ---------------- MEDIA SOURCE LOADER ----------------
  private suspend fun loadMediaSources(book: Book, startIndex: Int): List<MediaMetadataCompat>? = withContext(d1.b()) {
    // Load Book Cover Image
    val bookCoverImage: Bitmap? = withContext(d1.b()) {
      try {
        imageLoader
            .addDefaultRequestListener(defaultOptions)
            .j()
            .g(j_2.c_4)
            .E0(book.image)
            .H0(144, 144).get()
      } catch (e: Exception) {
        // A failed cover load leaves the album art empty without stopping preparation.
        null
      }
    }
    // Load Audio Sources
    book.audios?.map { audio ->
      MediaMetadataCompat.Builder().apply {
        fillMetadata(this, book, audio)
        // Add Cover Image
        putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bookCoverImage)
      }.build()
    }
  }
  // ---------------- MEDIA SOURCE LOADER ----------------

  override fun j() {
    AppLogger.LOGGER.log("$tag:onPrepare")
  }

  override fun o(mediaId: String?, extras: Bundle?) {
    // The book is read from extras, so nothing can play without them.
    if (extras == null) {
      return
    }
    playMedia(mediaId, extras)
  }

  override fun i(query: String?, extras: Bundle?) {
    // URI OR SEARCH IS UNSUPPORT
    // Leave empty
  }

  override fun n(uri: Uri?, extras: Bundle?) {
    // URI OR SEARCH IS UNSUPPORT
    AppLogger.LOGGER.log("$tag:onPrepareFromUri: \nmediaId: $uri\nextras: $extras")
  }

  override fun h(): Long {
    return 190006L
  }

  private fun playMedia(mediaId: String?, extras: Bundle) {
    // Check book
    val book = extras.getSerializable("book") as? Book ?: return
    // Check initial seek time
    var initialWindowIndex = extras.getInt("index", 0)
    var initialPositionMs = 0L    // default start from zero
    // Check have current book and same book as playing book
    val currentBook = MediaService.getCurrentBook()
    val currentDuration = book.listeningCurrentDuration
    val currentIndex = book.listeningAudioIndex
    // The saved position applies only when a different book is requested and both the saved index
    // and duration are non-negative. Replaying the current book starts at the extras index from 0
    // ms.
    if (currentBook?.id != book.id  // booc current playing beside played book
        && currentDuration != null && currentDuration >= 0 // play book property currect duration >= 0
        && currentIndex != null && currentIndex >= 0) {    // play book property currect index >= 0
      // Update seek to queue
      initialWindowIndex = currentIndex.toInt()
      initialPositionMs = currentDuration
    }
    // Load in Background
    BookWorkScheduler.enqueuePrepareResume(context)
    // Update MediaSource
    var newMediaSource: List<MediaMetadataCompat>? = null
    // The completion handler can run on the thread that finished the job, so player and toast
    // calls are posted to the main looper.
    launch {
      newMediaSource = loadMediaSources(book, initialWindowIndex)
    }.invokeOnCompletion {
      // This is null when the book has no audios. Then nothing plays and the current book stays
      // unchanged.
      if (newMediaSource != null) {
        mainHandler.post {
          val startPlayMeg = context.getString(R.string.message_start_play)
          val formattedMeg = String.format(Locale.getDefault(), startPlayMeg, book.title)
          context.showToast(formattedMeg)
          // Update MusicSource
          player.g(PlaylistBuilder.build(newMediaSource!!, dataSourceFactory))
          // Restore Play Position
          player.w(initialWindowIndex, initialPositionMs)
          // Playing playlist
          player.q(true)
          // Update Book Service
          MediaService.setCurrentBook(book)
        }
      }
    }
  }

}
