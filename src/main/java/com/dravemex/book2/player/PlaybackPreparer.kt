package com.dravemex.book2.player

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.ext.showToast
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.player.playlist.toPlaylist
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.worker.BookWorkScheduler
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
                       val player: ExoPlayer,
                       val dataSourceFactory: DataSource.Factory
) : MediaSessionConnector.PlaybackPreparer, CoroutineScope {
  private val tag = "PlaybackPreparer"
  override val coroutineContext: CoroutineContext get() = Dispatchers.Default
  private val imageLoader: ImageRequestManager by lazy {
    GlideImages.with(context)
  }

  private val defaultOptions by lazy {
    RequestOptions()
        .fallback(R.drawable.default_art)
        .diskCacheStrategy(DiskCacheStrategy.DATA)
  }

  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

  private val sleepCheckRunnable: Runnable by lazy {
    Runnable {
      // The stored sleep time is compared with the current epoch time, so it works as a deadline.
      // More than one second left schedules another check; otherwise playback is paused.
      if (MediaService.sleepTimerEndTime - Date().time > 1000) {
        tickSleepTimer()
      } else {
        player.playWhenReady = false
      }
    }
  }

  override fun onCommand(
    player: Player,
    command: String,
    extras: Bundle?,
    cb: ResultReceiver?
  ): Boolean {
    if (player == null || command == null) {
      return false
    }
    if ("com.dravemex.book2.ACTION_SET_SPEED" == command && extras != null) {
      val speed = extras.getFloat("speed", 1.0F)
      player.setPlaybackParameters(PlaybackParameters(speed))
    } else if ("com.dravemex.book2.ACTION_SET_SLEEPER" == command) {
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
    if (MediaService.sleepTimerEndTime < 0) {
      return true
    }
    return mainHandler.postDelayed(sleepCheckRunnable, 1000L)
  }

  // ---------------- MEDIA SOURCE LOADER ----------------
  private suspend fun loadMediaSources(book: Book, startIndex: Int): List<MediaMetadataCompat>? = withContext(Dispatchers.IO) {
    // Load Book Cover Image
    val bookCoverImage: Bitmap? = withContext(Dispatchers.IO) {
      try {
        imageLoader
            .applyDefaultRequestOptions(defaultOptions)
            .asBitmap()
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .load(book.image)
            .submit(144, 144).get()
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

  override fun onPrepare(playWhenReady: Boolean) {
    AppLogger.LOGGER.log("$tag:onPrepare")
  }

  override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
    // The book is read from extras, so nothing can play without them.
    if (extras == null) {
      return
    }
    playMedia(mediaId, extras)
  }

  override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
    // URI OR SEARCH IS UNSUPPORT
    // Leave empty
  }

  override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
    // URI OR SEARCH IS UNSUPPORT
    AppLogger.LOGGER.log("$tag:onPrepareFromUri: \nmediaId: $uri\nextras: $extras")
  }

  override fun getSupportedPrepareActions(): Long {
    return 190006L
  }

  private fun playMedia(mediaId: String?, extras: Bundle) {
    // Check book
    val book = extras.getSerializable("book") as? Book ?: return
    // Check initial seek time
    var initialWindowIndex = extras.getInt("index", 0)
    var initialPositionMs = 0L    // default start from zero
    // Check have current book and same book as playing book
    val currentBook = MediaService.currentBook
    val currentDuration = book.listeningCurrentDuration
    val currentIndex = book.listeningAudioIndex
    // The saved position applies only when a different book is requested with no chosen chapter
    // and both the saved index and duration are non-negative. A chosen chapter, or replaying the
    // current book, starts at the extras index from 0 ms.
    if (currentBook?.id != book.id && !extras.containsKey("index")  // booc current playing beside played book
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
          player.prepare(newMediaSource!!.toPlaylist(dataSourceFactory))
          // Restore Play Position
          player.seekTo(initialWindowIndex, initialPositionMs)
          // Playing playlist
          player.playWhenReady = true
          // Update Book Service
          MediaService.currentBook = book
        }
      }
    }
  }

}
