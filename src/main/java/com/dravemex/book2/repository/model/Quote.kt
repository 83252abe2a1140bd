package com.dravemex.book2.repository.model

import java.io.Serializable

/**
 * Every field is a non-null String, so text, author and link must all be present.
 */
data class Quote(
    var text: String,
    var author: String,
    var link: String
) : Serializable {

    // Quotes are equal by text and link; the author is not compared
    override fun equals(other: Any?): Boolean {
        if (other !is Quote) return false
        return text == other.text && link == other.link
    }

    override fun hashCode(): Int {
        return text.hashCode() * 31 + link.hashCode()
    }
}
