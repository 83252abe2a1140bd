/*
 * Exposes the literal media type value "audio" through a read-only property backed by a private
 * constant.
 */
package com.dravemex.book2.common.constants

object MediaType {

    /**
     * Callers receive this literal, so changing it changes every comparison against it.
     */
    private const val AUDIO_TYPE = "audio"

    val audioType: String get() {
        return AUDIO_TYPE
    }
}
