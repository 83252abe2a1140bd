/*
 * Turns nullable strings into Uri values so callers need no null check.
 */
package com.dravemex.book2.player

import android.net.Uri

object UriUtils {

    /**
     * A null string gives Uri.EMPTY, whose toString() is "", instead of failing.
     */
    fun toUriOrEmpty(value: String?): Uri = if (value == null) Uri.EMPTY else Uri.parse(value)
}
