/*
 * Shadows AudioTrack so its playback head moves with SystemClock.uptimeMillis at the track's
 * sample rate. The head never passes the frames Robolectric's track reports. play() starts the
 * clock, native_pause banks progress and stops it, and each position read moves it on. flush
 * starts the count again at zero.
 */
package com.dravemex.book2.player

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The audio hardware's pace: a playing track plays its frames at its sample rate as the clock runs
 * (Robolectric's track counts every written frame as played at once), and stalls when it runs dry.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var since = -1L

    private fun advance(): Long {
        val now = SystemClock.uptimeMillis()
        // At 44100 Hz, 20 ms adds 882 frames, capped by the written-frame count so a drained track
        // stalls.
        if (since >= 0) played = minOf(super.getPlaybackHeadPosition().toLong(), played + (now - since) * track.sampleRate / 1000)
        // since stays -1 while paused, so reads during a pause return the banked count unchanged.
        if (since >= 0) since = now
        return played
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = advance().toInt()

    @Implementation
    override fun play() {
        super.play()
        advance()
        since = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        advance()
        since = -1
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0
    }
}
