/*
 * Runs book playback as a media browser service, with an ExoPlayer wired into a MediaSessionCompat
 * through a MediaSessionConnector. A controller on the same session reacts to metadata and state
 * changes. Each state update sets the notification, the noisy-audio receiver and whether the
 * service runs in the foreground. While the state is playing, a main-thread handler checks the
 * position every 10 seconds and saves it for the current book off the main thread. The playing
 * book and the sleep timer end live in the companion under one lock, so other components can read
 * and set them.
 */
package com.dravemex.book2.player

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.worker.BookWorkScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MediaService : MediaBrowserServiceCompat() {
    private val logTag = "MediaService"

    companion object {
        /**
         * Id for the playback notification, used by notify, cancel and startForeground.
         */
        private const val NOTIFICATION_ID = 45881

        /**
         * Backing fields; they are read and written only through the synchronized properties
         * below.
         */
        @Volatile
        private var sleepTimerEnd: Long = -1

        @Volatile
        private var playingBook: Book? = null

        /**
         * Single monitor for both properties. Each get or set is its own block, so reading and
         * then writing across two calls is not atomic.
         */
        private val lock = Any()

        /**
         * checkPlaybackPosition reads this on each check, and while it is null no progress is
         * saved.
         */
        var currentBook: Book?
            get() = synchronized(lock) { playingBook }
            set(value) = synchronized(lock) { playingBook = value }

        /**
         * The sleep timer's end as clock time in milliseconds; -1 while no timer is set.
         */
        var sleepTimerEndTime: Long
            get() = synchronized(lock) { sleepTimerEnd }
            set(value) = synchronized(lock) { sleepTimerEnd = value }
    }

    // create MediaSession to notice playback App
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Controller on this service's own session, whose callback drives the notification and
     * polling.
     */
    private lateinit var mediaController: MediaControllerCompat

    private lateinit var notificationBuilder: NotificationBuilder
    private lateinit var notificationManager: NotificationManagerCompat

    /**
     * Created on first use, and always posts to the main looper whatever thread first touches it.
     */
    private val handler by lazy(MainHandlerFactory)

    /**
     * Queues one check 10,000 ms ahead, and each check queues the next, so one call starts a
     * chain. Returns postDelayed's result, which is false if the looper is quitting.
     */
    private fun startPositionPolling(): Boolean {
        isPolling = true
        return handler.postDelayed(positionRunnable, 10000)
    }

    /**
     * True while the chain of checks should go on; a check that runs after this turns false
     * returns at once.
     */
    private var isPolling = false
    /**
     * Clears the flag and drops any queued check, which ends the chain.
     */
    private fun stopPositionPolling() {
        isPolling = false
        handler.removeCallbacks(positionRunnable)
    }

    /**
     * One Runnable instance, so removeCallbacks matches what postDelayed queued.
     */
    private val positionRunnable by lazy {
        Runnable {
            checkPlaybackPosition()
        }
    }

    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver

    private val audioAttributes by lazy(AudioAttributesFactory)

    /**
     * Passing true lets the player manage audio focus. Noisy handling here pauses the player
     * itself, alongside the session-level pause from BecomingNoisyReceiver.
     */
    private val exoPlayer: ExoPlayer by lazy {
        ExoPlayer.Builder(this).build().apply {
            setAudioAttributes(audioAttributes, true)
            setHandleAudioBecomingNoisy(true)
            addListener(playerListener)
        }
    }

    private val playerListener by lazy { PlayerEventListener(this) }

    override fun onCreate() {
        super.onCreate()

        // Null when the package has no launch intent, and the session then has no activity to
        // open.
        val sessionActivityPendingIntent =
            packageManager?.getLaunchIntentForPackage(packageName)?.let {
                // Android 12+ rejects a PendingIntent without a mutability flag for this target SDK.
                PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
            }
        mediaSession = MediaSessionCompat(this, logTag).apply {
            setSessionActivity(sessionActivityPendingIntent)
            // Lets the session receive media button and transport control commands.
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            isActive = true
        }
        // Publishing the token lets browser clients connect to this session.
        sessionToken = mediaSession.sessionToken
        mediaSession.setCallback(MediaSessionCallback())

        // The controller needs the session to exist first; its callback drives the notification
        // and polling.
        mediaController = MediaControllerCompat(this, mediaSession).also {
            it.registerCallback(MediaControllerCallback())
        }

        notificationBuilder = NotificationBuilder()
        notificationManager = NotificationManagerCompat.from(this)
        becomingNoisyReceiver = BecomingNoisyReceiver(this, mediaSession.sessionToken)

        val mediaSessionConnector = MediaSessionConnector(mediaSession)
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            this, Util.getUserAgent(this, "appdev.book2"), null
        )
        // The connector forwards session commands to the player. Prepare requests go to the
        // preparer, which gets the same player and the data source factory, and queue handling
        // goes to the navigator.
        mediaSessionConnector.setPlayer(exoPlayer)
        mediaSessionConnector.setPlaybackPreparer(
            PlaybackPreparer(this, exoPlayer, dataSourceFactory)
        )
        mediaSessionConnector.setQueueNavigator(MediaQueueNavigator(mediaSession))
    }

    /**
     * Every caller gets the same root id, whatever its package or uid.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? = BrowserRoot("media_root_id", null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // No item list is returned for any parent id.
        result.sendResult(null)
    }

    override fun onDestroy() {
        // The notification is removed before the player and session are released. The player is
        // released before the session, and the session is made inactive before release.
        hideNotification()
        notificationManager.cancel(110212)
        // The player's decoders and audio output, and the progress checks, end with the service.
        stopPositionPolling()
        exoPlayer.release()
        mediaSession.run {
            isActive = false
            release()
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        // When the task is removed, the notification is cleared, the player is stopped and its
        // items are emptied, and polling stops. Unlike onDestroy, nothing is released here.
        super.onTaskRemoved(rootIntent)
        hideNotification()
        notificationManager.cancel(110212)
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        stopPositionPolling()
    }

    /**
     * True after startForeground. updateNotification checks it, so the service enters and leaves
     * the foreground once per change.
     */
    private var foreground = false
    private fun hideNotification() {
        notificationManager.cancel(NOTIFICATION_ID)
        // Passing true also removes the foreground notification.
        stopForeground(true)
    }

    // saves the listening progress of the current book and schedules the next check
    private fun checkPlaybackPosition() {
        // A check that fires after polling stopped does nothing and queues no further check.
        if (!isPolling) return
        // Missing state or metadata also ends the chain, since startPositionPolling is reached
        // only further down.
        val playbackState = mediaSession.controller.playbackState ?: return
        val mediaMetadata = mediaSession.controller.metadata ?: return

        val book = currentBook ?: return
        // The track number from the metadata is stored as the book's audio index.
        book.listeningAudioIndex = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)
        // The position is extrapolated, so it includes the time played since the session's last
        // update.
        val position = playbackState.currentPlayBackPosition
        book.listeningCurrentDuration = position

        // Rescheduled before saving, so the next check is queued even if a save throws. The saves
        // run off the main thread, with the position read at this check.
        startPositionPolling()
        // The scheduled work and the repository bookmark both get the same position and track
        // index from this check.
        CoroutineScope(Dispatchers.IO).launch {
            BookWorkScheduler.enqueueTrackUserData(
                context = this@MediaService,
                bookId = book.id,
                currentPos = position,
                currentAudioIndex = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)
            )
            AppRepo.bookmarkBook(
                currentBook = book,
                currentPos = position,
                currentAudioIndex = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)
            )
        }
    }

    /**
     * Passes the pause, skip and command callbacks to the base class, logging pauses only.
     */
    private inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        override fun onPause() {
            super.onPause()
            AppLogger.LOGGER.debug("onPlaybackStateChanged: onPause >")
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
        }

        override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            super.onCommand(command, extras, cb)
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        /**
         * A metadata change reruns updateNotification with the controller's current state, so a
         * track change refreshes the notification.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            AppLogger.LOGGER.debug("onPlaybackStateChanged2 > ${mediaController.playbackState}")
            mediaController.playbackState?.let { updateNotification(it) }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // The notification is updated before the polling decision, for every non-null state.
            state?.also { updateNotification(it) }
            // Any other state, including null, stops polling. A repeated playing report keeps the
            // running chain of checks.
            if (state?.state == PlaybackStateCompat.STATE_PLAYING) {
                if (!isPolling) startPositionPolling()
            } else stopPositionPolling()

        }

        /**
         * A notification is built only when metadata exists and the state is not NONE; otherwise
         * it is hidden first and null is used.
         */
        private fun updateNotification(state: PlaybackStateCompat) {
            val updatedState = state.state
            val notification = if (mediaController.metadata != null && updatedState != PlaybackStateCompat.STATE_NONE) {
                val sessionToken = mediaSession.sessionToken
                notificationBuilder.buildNotification(sessionToken)
            } else {
                hideNotification()
                null
            }

            // Buffering is handled like playing, so a brief rebuffer neither unregisters the
            // receiver nor leaves the foreground.
            when (updatedState) {
                PlaybackStateCompat.STATE_BUFFERING,
                PlaybackStateCompat.STATE_PLAYING -> {
                    becomingNoisyReceiver.register()
                    if (notification != null) {
                        notificationManager.notify(NOTIFICATION_ID, notification)
                        // start service to run in  foreground
                        if (!foreground) {
                            // Starting the service as a started foreground service keeps it
                            // running apart from bound clients. Android then requires
                            // startForeground with a notification, which follows at once.
                            ContextCompat.startForegroundService(
                                applicationContext,
                                Intent(applicationContext, this@MediaService.javaClass)
                            )
                            startForeground(NOTIFICATION_ID, notification)
                            foreground = true
                        }
                    }
                }
                else -> {
                    becomingNoisyReceiver.unregister()
                    // Only a foreground service is demoted, and stopForeground(false) keeps the
                    // notification posted.
                    if (foreground) {
                        stopForeground(false)
                        foreground = false
                        // NONE also stops the service; the notification is always null for NONE,
                        // so it is hidden.
                        if (updatedState == PlaybackStateCompat.STATE_NONE)
                            this@MediaService.stopSelf()
                        if (notification != null)
                            notificationManager.notify(NOTIFICATION_ID, notification)
                        else
                            hideNotification()
                    }
                }
            }
        }
    }
}

// position extrapolated from the last update while playing
private inline val PlaybackStateCompat.currentPlayBackPosition: Long
    get() = if (state == PlaybackStateCompat.STATE_PLAYING) {
        // Example: position 60,000 ms, last update 4,000 ms ago and speed 1.5 give 60,000 + 4,000
        // × 1.5 = 66,000 ms.
        val timeDelta = SystemClock.elapsedRealtime() - lastPositionUpdateTime
        (position + (timeDelta * playbackSpeed)).toLong()
    } else {
        position
    }
