/*
 * Connects ExoPlayer's timeline to the media session queue by reading each window's tag as that
 * queue item's description. Commands and skips are passed to the base navigator unchanged and
 * logged. Skips are logged after the base call and commands before it.
 */
package com.dravemex.book2.player

import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.dravemex.book2.util.AppLogger

class MediaQueueNavigator(mediaSession: MediaSessionCompat) : TimelineQueueNavigator(mediaSession) {

    private val tag: String = "MediaQueueNavigator"
    /**
     * A single Window is reused, and getWindow fills it in place on every lookup.
     */
    private val window = Timeline.Window()

    override fun onCommand(
        player: Player,
        command: String,
        extras: Bundle?,
        cb: ResultReceiver?
    ): Boolean {
        AppLogger.LOGGER.info("$tag:onCommand: $player - $command")
        return super.onCommand(player, command, extras, cb)
    }

    override fun onSkipToNext(player: Player) {
        super.onSkipToNext(player)
        AppLogger.LOGGER.info("$tag:onSkipToNext: $player")
    }

    override fun onSkipToPrevious(player: Player) {
        super.onSkipToPrevious(player)
        AppLogger.LOGGER.info("$tag:onSkipToPrevious: $player")
    }

    override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
        // Each media item's tag must be a MediaDescriptionCompat; any other tag, or none, makes
        // this cast throw.
        return player.currentTimeline.getWindow(windowIndex, window).tag as MediaDescriptionCompat
    }
}
