/*
 * Stores a reading position for one book, keyed by book_id in JSON. Position, audio index and
 * updated default to -1, and the first two may also be null.
 */
package com.dravemex.book2.repository.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Bookmarked(
        @SerializedName("book_id") var bookId: String,
        @SerializedName("current_pos") var currentPos: Long? = -1,
        @SerializedName("current_audio_index") var currentAudioIndex: Long? = -1,
        var updated: Long = -1
) : Serializable
