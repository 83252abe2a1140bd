/*
 * Turns the current state of a media session into a playback notification. The four button actions
 * and the stop intent are built once per NotificationBuilder and reused. Each buildNotification
 * call first calls createChannel. It then makes a fresh MediaControllerCompat for the given token
 * and reads its metadata, playback state and allowed actions. From these it picks the buttons and
 * the compact-view index.
 */
package com.dravemex.book2.player

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.SApplication
import com.dravemex.book2.notification.createChannel
import androidx.media.app.NotificationCompat.MediaStyle

private const val NOW_PLAYING_CHANNEL = "com.example.book2.PLAYBACK"

/**
 * Builds the foreground playback notification from the media session: title, chapter and cover of
 * the current item, previous / play or pause / next buttons and the MediaStyle tied to the session.
 * It takes its context from [SApplication].
 */
class NotificationBuilder {
    /**
     * Read once at construction, so a NotificationBuilder can only be made after
     * SApplication.instance is set; otherwise !! throws.
     */
    private val context: Context = SApplication.instance!!
    private val platformNotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * MediaButtonReceiver wraps each action as a media button intent, so a tap reaches the session
     * as that key event rather than calling the player directly.
     */
    private val skipToPreviousAction = NotificationCompat.Action(
        R.drawable.ic_previous, "Previous",
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
    )
    private val playAction = NotificationCompat.Action(
        R.drawable.ic_play, "Play",
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
    )
    private val pauseAction = NotificationCompat.Action(
        R.drawable.ic_pause, "Pause",
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
    )
    private val skipToNextAction = NotificationCompat.Action(
        R.drawable.ic_next, "Next",
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
    )
    /**
     * Used both as the cancel button and as the delete intent, so swiping the notification away
     * also sends stop.
     */
    private val stopPendingIntent =
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)

    fun buildNotification(sessionToken: MediaSessionCompat.Token): Notification {
        platformNotificationManager.createChannel(NOW_PLAYING_CHANNEL, "Audiobook playback")

        val controller = MediaControllerCompat(context, sessionToken)
        val description = controller.metadata?.description
        val playbackState = controller.playbackState
        // Without a playback state the mask is 0: neither skip button is added and play is shown.
        val actions = playbackState?.actions ?: 0L

        val builder = NotificationCompat.Builder(context, NOW_PLAYING_CHANNEL)

        // Only the buttons the session allows are added; the compact view shows play/pause.
        var playPauseIndex = 0
        // Example: if previous is allowed, play/pause is action 1, otherwise action 0;
        // setShowActionsInCompactView below receives that index.
        if (actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L) {
            builder.addAction(skipToPreviousAction)
            ++playPauseIndex
        }
        // Buffering counts as playing, so the button stays on pause while audio loads.
        val isPlaying = playbackState?.state == PlaybackStateCompat.STATE_PLAYING ||
                playbackState?.state == PlaybackStateCompat.STATE_BUFFERING
        builder.addAction(if (isPlaying) pauseAction else playAction)
        if (actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L) {
            builder.addAction(skipToNextAction)
        }

        val mediaStyle = MediaStyle()
            .setMediaSession(sessionToken)
            .setShowActionsInCompactView(playPauseIndex)
            .setShowCancelButton(true)
            .setCancelButtonIntent(stopPendingIntent)

        // setOnlyAlertOnce stops a rebuilt notification with the same id from alerting again;
        // VISIBILITY_PUBLIC shows title and controls on the lock screen.
        return builder.setContentIntent(controller.sessionActivity)
            .setContentTitle(description?.title)
            .setContentText(description?.subtitle)
            .setLargeIcon(description?.iconBitmap)
            .setDeleteIntent(stopPendingIntent)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_notification)
            .setStyle(mediaStyle)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }
}
