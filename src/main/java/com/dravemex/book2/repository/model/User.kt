/*
 * Holds a user's profile as mapped by Gson from the JSON keys in the annotations, and can go
 * through Java serialization.
 */
package com.dravemex.book2.repository.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class User(
    @SerializedName("user_id")
    var userId: String,
    @SerializedName("display_name")
    var displayName: String?,
    @SerializedName("avatar")
    var avatar: String?
) : Serializable {
    var username: String? = null

    @SerializedName("need_open_genre_interest")
    var needOpenGenreInterest: Boolean = false

    /**
     * A generated data class equals would compare only userId, displayName and avatar; this one
     * also checks username and needOpenGenreInterest.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as User
        if (userId != other.userId) return false
        if (displayName != other.displayName) return false
        if (avatar != other.avatar) return false
        if (username != other.username) return false
        return needOpenGenreInterest == other.needOpenGenreInterest
    }

    /**
     * Combines the same five properties as equals, with 31 as the multiplier and 0 for a null, so
     * users that are equal get equal hashes.
     */
    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + (displayName?.hashCode() ?: 0)
        result = 31 * result + (avatar?.hashCode() ?: 0)
        result = 31 * result + (username?.hashCode() ?: 0)
        result = 31 * result + needOpenGenreInterest.hashCode()
        return result
    }
}
