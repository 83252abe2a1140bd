/*
 * Pairs a user with total listening duration and books listened, and position starts at 0 unless
 * given.
 */
package com.dravemex.book2.repository.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ListenerLeaderBoard(
    var user: User,
    @SerializedName("total_duration") var totalDuration: Long,
    @SerializedName("book_listened") var bookListened: Int,
    var position: Int = 0
) : Serializable
