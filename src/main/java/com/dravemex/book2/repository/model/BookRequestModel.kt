/*
 * Holds one book request as data. Gson fills likeCount from the JSON key like_count, and being
 * Serializable lets a whole instance be passed as one object.
 */
package com.dravemex.book2.repository.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class BookRequestModel(
        var id: String,
        var title: String,
        var description: String,
        var state: Int,
        @SerializedName("like_count") var likeCount: Long,
        var updated: Long,
        var user: User,
        var liked: Boolean
) : Serializable
