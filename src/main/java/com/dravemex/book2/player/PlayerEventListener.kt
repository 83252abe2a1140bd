/*
 * Listens to ExoPlayer events for MediaService. The only behavior beyond the defaults is a toast
 * on any playback error. Every other override just calls the default implementation and changes
 * nothing, so state handling stays with the session connector and controller callbacks in the
 * service.
 */
package com.dravemex.book2.player

import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.ext.showContextToastRes

class PlayerEventListener(private val service: MediaService) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        // The error string is shown through the service's context. Nothing here retries, stops or
        // resets the player.
        service.showContextToastRes(R.string.error_cannot_play_music)
    }

    /**
     * onLoadingChanged and onPlayerStateChanged are older ExoPlayer callbacks, overridden here
     * alongside the newer ones.
     */
    override fun onLoadingChanged(isLoading: Boolean) {
        super.onLoadingChanged(isLoading)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super.onTimelineChanged(timeline, reason)
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        super.onRepeatModeChanged(repeatMode)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        super.onPlaybackParametersChanged(playbackParameters)
    }

    override fun onTracksChanged(tracks: Tracks) {
        super.onTracksChanged(tracks)
    }

    override fun onPositionDiscontinuity(reason: Int) {
        super.onPositionDiscontinuity(reason)
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        super.onShuffleModeEnabledChanged(shuffleModeEnabled)
    }
}
