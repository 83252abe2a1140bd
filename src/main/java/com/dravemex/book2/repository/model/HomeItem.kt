/*
 * Gson maps the snake_case keys item_id, view_type, action_more and value_more onto these fields,
 * and the lists and quote may be null.
 */
package com.dravemex.book2.repository.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class HomeItem(
    @SerializedName("item_id") var itemId: String?,
    var title: String?,
    @SerializedName("view_type") var viewType: Int,
    var books: List<Book>?,
    var genres: List<Genre>?,
    var quote: Quote?,
    @SerializedName("action_more") var actionMore: String? = null,
    @SerializedName("value_more") var valueMore: String? = null,
    var users: List<User>? = null
) : Serializable
