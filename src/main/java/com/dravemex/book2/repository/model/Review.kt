/*
 * Holds a review parsed by Gson, and since only id sits in the constructor, the hand-written
 * equals and hashCode are what bring the body fields into comparison.
 */
package com.dravemex.book2.repository.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Review(
    @SerializedName("id")            var id: String?
) : Serializable{
    @SerializedName("book_id")       var bookId: String? = null
    @SerializedName("content")       var content: String? = null
    @SerializedName("created")       var created: Long = 0L
    /**
     * It has no SerializedName, so Gson matches it by the field name selected.
     */
    var selected: Int = 0
    @SerializedName("updated")       var updated: Long = 0L
    @SerializedName("user")          var user: User? = null
    @SerializedName("rate")          var rate: Float = -1f

    // The user is neither compared in equals nor taken into hashCode
    override fun equals(other: Any?): Boolean {
        if (other !is Review) return false
        return id == other.id && bookId == other.bookId && content == other.content &&
                rate == other.rate && created == other.created && updated == other.updated &&
                selected == other.selected
    }

    /**
     * Adds each field and then multiplies by 31, null strings count as 0, and selected is added
     * last as a raw Int.
     */
    override fun hashCode(): Int {
        var result = (id?.hashCode() ?: 0) * 31
        result = (result + (bookId?.hashCode() ?: 0)) * 31
        result = ((result + (content?.hashCode() ?: 0)) * 31 + rate.hashCode()) * 31
        return ((result + created.hashCode()) * 31 +
                updated.hashCode()) * 31 + selected
    }

}
