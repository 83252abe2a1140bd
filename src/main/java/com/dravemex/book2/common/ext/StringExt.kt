/*
 * Small extension helpers that turn strings and numbers into display or transport forms, most of
 * them returning a fallback rather than throwing. isNotSuccess and isInternetError test the status
 * messages written by the API request calls. Network failures in those calls carry the exact text
 * matched here.
 */
package com.dravemex.book2.common.ext

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.openfreebooks.audiobooks.R
import java.util.Locale

fun String?.decodeBase64():String? {
    try {
        if (isNullOrBlank()) return null
        // Malformed input throws, is caught and gives null; "aGk=" decodes to "hi".
        val bytes = Base64.decode(this.encodeToByteArray(), Base64.NO_WRAP)
        return bytes.decodeToString()
    }catch (e: Exception){
        e.printStackTrace()
        return null
    }
}

fun String?.getInitials():String{
    if(isNullOrBlank()) return ""
    var initial = ""
    // Stops after two letters and skips empty tokens from repeated spaces, so "ab  cd ef" gives
    // "ac".
    kotlin.run { this.split(" ").forEach {
        it.trim().let { str ->
            if(str.isNotBlank()) initial += str.substring(0,1)
        }
        if(initial.length>=2) return@run
    } }
    return initial
}

/**
 * Null or blank gives "", whereas decodeBase64 returns null for the same input.
 */
fun String?.encodeBase64() = if (isNullOrBlank()) ""
else Base64.encodeToString(this.encodeToByteArray(), Base64.NO_WRAP)

/**
 * A null or blank message counts as success, so only non-empty text other than "Success" is a
 * failure.
 */
fun String?.isNotSuccess() = !isNullOrBlank() && !this.equals("Success")

fun String?.isInternetError() = !isNullOrBlank() && this.equals("Internet connection error!")

fun Double.formatRating(context: Context) = try {
    // Any format failure, such as a rating_format pattern that does not fit a Double, gives an
    // empty string.
    java.lang.String.format(Locale.getDefault(), context.getString(R.string.rating_format), this)
}catch (e: Exception){
    ""
}

fun <T> T.toJson2(): String? {
    try {
        val objectType = object : TypeToken<T>(){}.type
        return Gson().toJson(this,objectType)
    }catch (e: Exception){
        e.printStackTrace()
        return null
    }
}

/**
 * For 3725 this gives "1 hour", then the remaining 125 adds " 2 minutes", and the loop stops at 5.
 */
fun Long.formatDuration(): String {
    // Leftover seconds under a minute are dropped, so 90 gives " 1 minute" with its leading space.
    var formatTxt = ""
    var seconds = this
    do {
        if (seconds >= 3600) {
            val value = seconds / 3600
            seconds -= value * 3600
            formatTxt += "$value" + if (value > 1) " hours" else " hour"
        }else {
            val value = seconds / 60
            seconds -= value * 60
            formatTxt += " $value" + if (value > 1) " minutes" else " minute"
        }
    }while (seconds>=60)
    return formatTxt
}

fun String?.isNotNullOrBlank() = !isNullOrBlank()

/**
 * Unlike isNotNullOrBlank, whitespace-only text counts as present here.
 */
fun String?.isNotNullOrEmpty() = !isNullOrEmpty()
