/*
 * Describes one audio track of a book, serialisable, with reader, file and download state set
 * after construction rather than passed in.
 */
package com.dravemex.book2.repository.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

const val TABLE_AUDIO = "audio"

data class Audio(
        var id: Long,

        var index: Int,

        var bookId: String?,

        var name: String?,
        var audio: String?,
) : Serializable {
        var reader: String? = null
        /**
         * Gson reads and writes this field under the JSON key reader_id.
         */
        @SerializedName("reader_id")
        var readerId: String? = null
        var file: String? = null
        var downloadState: String? = null

        /**
         * Equality covers only id, index, audio, file and downloadState, so tracks differing in
         * bookId, name or reader compare equal; hashCode mixes the same five fields to stay
         * consistent.
         */
        override fun equals(other: Any?): Boolean {
                return other != null && other is Audio
                        && id == other.id && index == other.index && audio == other.audio && file == other.file && downloadState == other.downloadState
        }

        override fun hashCode(): Int {
                var result = id.hashCode()
                result = 31 * result + index
                result = 31 * result + (audio?.hashCode() ?: 0)
                result = 31 * result + (file?.hashCode() ?: 0)
                result = 31 * result + (downloadState?.hashCode() ?: 0)
                return result
        }
}
