/*
 * Supplies ExoPlayer audio attributes for media usage with music content, as a function object for
 * lazy delegates.
 */
package com.dravemex.book2.player

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioAttributes

object AudioAttributesFactory: () -> AudioAttributes {
    override fun invoke() = AudioAttributes.Builder().run {
        setContentType(C.CONTENT_TYPE_MUSIC)
        setUsage(C.USAGE_MEDIA)
        build()
    }

}
