/*
 * Supplies the fallback state that MediaBrowserConnection starts with and uses when the session
 * reports none; each call builds a new object.
 */
package com.dravemex.book2.player

import android.support.v4.media.session.PlaybackStateCompat

/**
 * The state shown before the session reports one: nothing loaded, position 0, speed 0.
 */
object PlaybackStateFactory {
    fun default(): PlaybackStateCompat = PlaybackStateCompat.Builder()
        .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
        .build()
}
