/*
 * Mirrors the media session connection's playback state and metadata into this ViewModel's own
 * LiveData, and forwards user actions to the connection's transport controls or custom actions.
 * startObserving registers forever-observers on the connection that copy each update into the
 * local LiveData, and onCleared removes them. Two loops run on one main-thread Handler: the
 * position loop reposts itself every 100 ms while positionUpdating is set, and the sleep timer
 * loop reposts once a second while sleepTimerActive is set and time remains before
 * MediaService.sleepTimerEndTime. Clearing a flag stops its loop at the next tick, and onCleared
 * clears both the flags and the pending callbacks.
 */
package com.dravemex.book2.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.repository.model.Book
import java.util.Date
import kotlinx.coroutines.launch

/**
 * [ViewModel] that mirrors the media session's playback state, metadata and position for the player UI.
 */
class PlayerViewModel(
    private val mediaSessionConnection: MediaBrowserConnection
) : ViewModel() {

    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Guards startObserving so the observers are registered once, until onCleared resets it.
     */
    private var observing = false
    private var positionUpdating = false
    private var sleepTimerActive = false

    /**
     * A value of -1 means no countdown is shown; otherwise it holds the milliseconds left until
     * MediaService.sleepTimerEndTime.
     */
    val sleepTimerRemaining = MutableLiveData<Long>(-1L).apply { value = -1L }

    /**
     * Starts from the factory default so readers have a state before the first session update
     * arrives.
     */
    val playbackState = MutableLiveData<PlaybackStateCompat>().apply {
        value = PlaybackStateFactory.default()
    }

    val metadata = MutableLiveData<MediaMetadataCompat>()

    val position = MutableLiveData<Long>().apply { value = 0L }

    val queue = MutableLiveData<List<MediaSessionCompat.QueueItem>?>().apply { value = null }

    private val positionUpdater: Runnable by lazy {
        Runnable {
            if (!positionUpdating) return@Runnable
            // Extrapolate the position from the last update while playing
            val currentPosition = playbackState.value?.let {
                if (it.state == PlaybackStateCompat.STATE_PLAYING) {
                    // For example, a position of 10000 ms reported 500 ms ago at speed 1.5 gives
                    // 10000 + 500 * 1.5 = 10750 ms.
                    val timeSinceUpdate = SystemClock.elapsedRealtime() - it.lastPositionUpdateTime
                    (it.position + timeSinceUpdate * it.playbackSpeed).toLong()
                } else {
                    it.position
                }
            }

            // Assigns only on change, so paused playback does not notify observers every 100 ms.
            if (position.value != currentPosition)
                position.value = currentPosition

            // Reposts itself, so the loop continues until positionUpdating is false or the
            // callback is removed.
            postPositionUpdate()
        }
    }

    private val sleepTimerRunnable: Runnable by lazy {
        Runnable {
            if (!sleepTimerActive) return@Runnable
            // Derived from wall-clock time against the service's end time, so a delayed tick still
            // shows the correct remainder.
            val duration = MediaService.sleepTimerEndTime - Date().time
            sleepTimerRemaining.value = duration
            if (duration > 0) {
                postSleepTick()
            } else {
                // Once the end time passes, ticking stops and sleepTimerRemaining keeps the last
                // zero or negative value.
                sleepTimerActive = false
            }
        }
    }

    fun startObserving() {
        if (observing) return
        observing = true
        mediaSessionConnection.run {
            playbackState.observeForever(playbackStateObserver)
            metadata.observeForever(metadataObserver)
        }
    }

    fun startSleepTimer() {
        sleepTimerActive = true
        postSleepTick()
    }

    fun seekTo(pos: Int) {
        viewModelScope.launch {
            mediaSessionConnection.transportControls.seekTo(pos.toLong())
        }
    }

    fun startPositionUpdates() {
        positionUpdating = true
        postPositionUpdate()
    }

    fun skipToPrevious() {
        val state = mediaSessionConnection.playbackState.value
        // Skips only if the session advertises ACTION_SKIP_TO_PREVIOUS in its action bitmask.
        if (state?.let { (it.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L }!!)
            mediaSessionConnection.transportControls.skipToPrevious()
    }

    fun skipToNext() {
        val state = mediaSessionConnection.playbackState.value
        if (state?.let { (it.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L }!!)
            mediaSessionConnection.transportControls.skipToNext()
    }

    fun stopPlayback() {
        mediaSessionConnection.transportControls.pause()
        mediaSessionConnection.transportControls.stop()
        /** reset current book to null */
        MediaService.currentBook = null
    }

    fun playBook(book: Book?, bookIndex:Int?) {
        val bundle = Bundle()
        // The book travels serialized under "book", with an optional "index". The media id is the
        // book id's string form, which is "null" when book is null.
        bundle.putSerializable("book", book)
        bookIndex?.let { bundle.putInt("index", it) }
        mediaSessionConnection.transportControls.playFromMediaId(book?.id.toString(), bundle)
    }

    fun togglePlayPause() {
        // Playing or buffering pauses. Paused resumes. Any other state, such as stopped, sends
        // nothing.
        if (mediaSessionConnection.playbackState.value?.let {
                it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING
            }!!) {
            mediaSessionConnection.transportControls.pause()
            return
        }
        if (mediaSessionConnection.playbackState.value?.let { it.state == PlaybackStateCompat.STATE_PAUSED }!!)
            mediaSessionConnection.transportControls.play()
    }

    fun setSpeed(speed: Float) {
        val extras = Bundle().apply {
            putFloat("speed", speed)
        }
        mediaSessionConnection.sendCustomAction(
            "com.dravemex.book2.ACTION_SET_SPEED",
            extras
        )
    }

    fun setSleepTimer(timer: Long) {
        // The custom action carries no extras, so timer only decides whether the local countdown
        // runs.
        mediaSessionConnection.sendCustomAction(
            "com.dravemex.book2.ACTION_SET_SLEEPER", null
        )
        // A positive timer starts the once-a-second countdown. Zero or a negative value cancels
        // pending ticks and resets the display to -1.
        if (timer > 0) {
            sleepTimerActive = true
            postSleepTick()
        } else {
            sleepTimerActive = false
            mainHandler.removeCallbacks(sleepTimerRunnable)
            sleepTimerRemaining.value = -1L
        }
    }

    private val playbackStateObserver by lazy {
        Observer<PlaybackStateCompat?> {
            // Replaces a null state from the connection with the default, so playbackState always
            // holds a value.
            playbackState.value = it ?: PlaybackStateFactory.default()
        }
    }

    private val metadataObserver by lazy {
        Observer<MediaMetadataCompat?> {
            metadata.value = it
        }
    }

    private val queueObserver by lazy {
        Observer<List<MediaSessionCompat.QueueItem>?> {
            queue.value = it
        }
    }

    private fun postPositionUpdate() = mainHandler.postDelayed(positionUpdater, POSITION_UPDATE_INTERVAL_MILLIS)

    private fun postSleepTick(): Boolean {
        // Removing first leaves one pending tick, so repeated starts do not make the countdown
        // tick faster.
        mainHandler.removeCallbacks(sleepTimerRunnable)
        return mainHandler.postDelayed(sleepTimerRunnable, 1000L)
    }

    override fun onCleared() {
        mediaSessionConnection.run {
            playbackState.removeObserver(playbackStateObserver)
            metadata.removeObserver(metadataObserver)
            queue.removeObserver(queueObserver)
        }
        // Drops pending ticks so the handler stops running runnables that reference this cleared
        // ViewModel.
        mainHandler.removeCallbacks(positionUpdater)
        mainHandler.removeCallbacks(sleepTimerRunnable)
        observing = false
        positionUpdating = false
        sleepTimerActive = false
        super.onCleared()
    }

    class PlayerViewModelFactory(
        private val mediaSessionConnection: MediaBrowserConnection
    ) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Ignores modelClass and returns a PlayerViewModel, so the unchecked cast holds only when
         * that type is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return PlayerViewModel(mediaSessionConnection) as T
        }
    }
}

/**
 * Sets the delay between extrapolated position refreshes in the positionUpdater loop.
 */
private const val POSITION_UPDATE_INTERVAL_MILLIS = 100L
