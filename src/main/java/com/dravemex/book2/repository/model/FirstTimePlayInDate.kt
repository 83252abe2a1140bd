/*
 * Holds a timestamp together with a sent flag that starts false.
 */
package com.dravemex.book2.repository.model

import java.io.Serializable

data class FirstTimePlayInDate(
        var time: Long,
        var sent: Boolean = false
) : Serializable
