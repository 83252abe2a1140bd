/*
 * Holds a total, a Double value and five per-star counts read from the star_5 to star_1 JSON keys,
 * and equality covers all seven fields.
 */
package com.dravemex.book2.repository.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Rating(
    var total: Int,
    var value: Double,
    @SerializedName("star_5") var star5: Int,
    @SerializedName("star_4") var star4: Int,
    @SerializedName("star_3") var star3: Int,
    @SerializedName("star_2") var star2: Int,
    @SerializedName("star_1") var star1: Int
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (other !is Rating) return false
        return total == other.total && value == other.value && star5 == other.star5 &&
                star4 == other.star4 && star3 == other.star3 && star2 == other.star2 && star1 == other.star1
    }

    /**
     * Multiplies by 31 before adding each next field, in declaration order, and Int overflow wraps
     * silently, which only alters the hash value.
     */
    override fun hashCode(): Int {
        return (((((total * 31 + value.hashCode()) * 31 + star5) * 31 + star4) * 31 + star3) * 31 + star2) * 31 +
                star1
    }
}
