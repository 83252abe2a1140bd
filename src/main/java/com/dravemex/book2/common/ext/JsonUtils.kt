/*
 * Adds JSONObject reads that return a default only for missing keys, plus a formatter that
 * shortens large counts with metric suffixes.
 */
package com.dravemex.book2.common.ext

import org.json.JSONObject
import kotlin.math.ln
import kotlin.math.pow

/**
 * The default applies only when the key is absent, not when it is present.
 */
fun JSONObject.getLongOrNull(key: String, default: Long?): Long? =
    if (!this.has(key)) {
        default
    } else {
        // A present key whose value cannot be read as a long makes getLong throw JSONException.
        this.getLong(key)
    }

fun JSONObject.getStringOrNull(key: String, default: String? = null): String? =
    if (!this.has(key)) {
        default
    } else {
        this.getString(key)
    }

fun JSONObject.getObjectOrNull(key: String, default: Any? = null): Any? =
    if (!this.has(key)) {
        default
    } else {
        this.get(key)
    }

// Formats a count with a metric suffix, e.g. 1500 -> "1.5k".
fun formatCount(count: Long): String {
    // Values under 1000 keep no suffix, so exp is at least 1 below and exp - 1 never goes
    // negative.
    if (count < 1000) return "$count"
    // 1500 gives ln(1500)/ln(1000) = 1.06, so exp is 1, the value is 1.5 and the suffix is 'k'.
    val exp = (ln(count.toDouble()) / ln(1000.0)).toInt()
    // For 2500000, exp is 2 and the value is 2.5, so the suffix 'M' gives "2.5M".
    return String.format(
        "%.1f%c", count / 1000.0.pow(exp.toDouble()), "kMGTPE"[exp - 1]
    )
}
