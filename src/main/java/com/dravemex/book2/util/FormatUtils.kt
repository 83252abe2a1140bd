/*
 * Turns millisecond values into display text: timestamps into day/month/year dates, durations into
 * minutes and seconds.
 */
package com.dravemex.book2.util

import android.content.Context
import com.openfreebooks.audiobooks.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.floor

object FormatUtils {

    /**
     * Any formatting failure is printed and yields an empty string.
     */
    fun formatDate(timestamp: Long) = try {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp

        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        sdf.format(calendar.time)
    } catch (ex: Exception) {
        ex.printStackTrace()
        ""
    }


    fun formatDuration(context: Context, duration: Long): String {
        // Example: 125400 ms floors to 125 seconds, giving 2 minutes and 5 seconds; minutes never
        // roll into hours.
        val seconds = floor(duration.toDouble() / 1000.0).toInt()
        val minutes = seconds / 60
        val remainingSeconds = seconds - minutes * 60

        return if (duration < 0) context.getString(R.string.duration_unknown)
        else String.format(context.getString(R.string.duration_format), minutes, remainingSeconds)
    }
}
