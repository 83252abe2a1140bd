/*
 * Pins the exact text of the duration and rating formatters, so any change in wording or rounding
 * fails here.
 */
package com.dravemex.book2.util

import com.dravemex.book2.common.ext.formatDuration
import com.dravemex.book2.common.ext.formatRating
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How durations (book length, listening time, player clock) and ratings are written out. */
@RunWith(RobolectricTestRunner::class)
class FormatTest {
    @Test
    fun secondsAreWrittenInHoursAndMinutes() {
        // 3725 s is 1 h, 2 min and 5 s; the seconds are dropped.
        assertEquals("1 hour 2 minutes", 3725L.formatDuration())
        assertEquals("2 hours", 7200L.formatDuration())
        // a remainder of exactly one minute is still written
        assertEquals("1 hour 1 minute", 3660L.formatDuration())
        // Under an hour there is no hours part, which leaves a leading space.
        assertEquals(" 1 minute", 60L.formatDuration())
        assertEquals(" 0 minute", 45L.formatDuration())
    }

    @Test
    fun thePlayerClockAndTheRating() {
        val context = RuntimeEnvironment.getApplication()
        // 125,500 ms is 2 min 5.5 s; the part second is dropped, giving 2:05.
        assertEquals("2:05", FormatUtils.formatDuration(context, 125_500))
        assertEquals("--:--", FormatUtils.formatDuration(context, -1))
        assertEquals("4.5", 4.5.formatRating(context))
        assertEquals("3.7", 3.66.formatRating(context))
    }
}
