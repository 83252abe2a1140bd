/*
 * Holds one comment: its id, text, author and update time.
 */
package com.dravemex.book2.repository.model

import java.io.Serializable

data class CommentModel(
        var id: String,
        var content: String,
        var user: User,
        var updated: Long
) : Serializable
