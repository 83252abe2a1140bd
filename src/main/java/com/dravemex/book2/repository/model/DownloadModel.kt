/*
 * Nullable fields default to -1 for the ids and to empty strings for name and url.
 */
package com.dravemex.book2.repository.model

import java.io.Serializable

data class DownloadModel(
        var id: Int? = -1,
        var name: String? = "",
        var bookId: Int? = -1,
        var url: String? = ""
) : Serializable
