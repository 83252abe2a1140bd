/*
 * Keeps one browser connection for the process, created and connected on the first getInstance
 * call, and turns session callbacks into LiveData for the UI. connect() runs in the constructor;
 * onConnected then builds the MediaControllerCompat and registers MediaControllerCallback, which
 * posts each change. Until then every LiveData keeps its starting value.
 */
package com.dravemex.book2.player

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData

/**
 * One process-wide [MediaBrowserCompat] connection to [MediaService]. It mirrors the session's
 * playback state, metadata and queue as LiveData and passes the player screens' controls on to
 * the session.
 */
class MediaBrowserConnection(context: Context, serviceComponent: ComponentName) {

    /**
     * Starts with the empty state, so readers never see null before the session reports.
     */
    val playbackState = MutableLiveData<PlaybackStateCompat>(PlaybackStateFactory.default())

    /**
     * Starts with empty metadata and never holds null (the mini player reads it with `!!`).
     */
    val metadata = MutableLiveData<MediaMetadataCompat>(NOTHING_PLAYING)

    /**
     * Has no starting value and may hold null, both before the session reports and when it reports
     * no queue.
     */
    val queue = MutableLiveData<List<MediaSessionCompat.QueueItem>?>()

    /**
     * Usable once the browser has connected to the service.
     */
    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    /**
     * Assigned only in onConnected; reading it earlier throws
     * UninitializedPropertyAccessException, so transportControls and sendCustomAction throw that
     * exception if called before connection.
     */
    private lateinit var mediaController: MediaControllerCompat

    private val connectionCallback = ConnectionCallback(context)

    /**
     * Declared after connectionCallback because initializers run top to bottom; the callback must
     * exist before connect() is called here.
     */
    private val mediaBrowser = MediaBrowserCompat(
        context,
        serviceComponent,
        connectionCallback,
        null
    ).apply { connect() }

    /**
     * Sent as a session command, so it reaches the connector's command receivers
     * (PlaybackPreparer.onCommand).
     */
    fun sendCustomAction(action: String, extras: Bundle?) {
        mediaController.sendCommand(action, extras, null)
    }

    /**
     * Inner so that onConnected can assign the outer mediaController and read mediaBrowser.
     */
    private inner class ConnectionCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(MediaControllerCallback())
            }
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // postValue hands the value to the main thread, where only the latest pending value is
            // delivered; a null state becomes the default state.
            playbackState.postValue(state ?: PlaybackStateFactory.default())
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            this@MediaBrowserConnection.metadata.postValue(metadata ?: NOTHING_PLAYING)
        }

        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
            this@MediaBrowserConnection.queue.postValue(queue)
        }
    }

    companion object {
        private val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder().build()

        @Volatile
        private var instance: MediaBrowserConnection? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock prevents a second instance. Arguments to later calls
         * are ignored.
         */
        fun getInstance(context: Context, serviceComponent: ComponentName) =
            instance ?: synchronized(this) {
                instance ?: MediaBrowserConnection(context, serviceComponent).also { instance = it }
            }
    }
}
