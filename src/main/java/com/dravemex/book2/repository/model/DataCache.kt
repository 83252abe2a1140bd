/*
 * Pairs a type string with string data that may be null.
 */
package com.dravemex.book2.repository.model

import java.io.Serializable

data class DataCache(
        var type: String,
        var data: String?
) : Serializable
