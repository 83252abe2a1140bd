package com.dravemex.book2.ads

import java.util.Date

object AdCooldown {
    private var lastShownTime: Long = 0

    fun getLastShownTime(): Long {
        synchronized(this) { return lastShownTime }
    }

    fun setLastShownTime(lastShownTime: Long) {
        synchronized(this) { AdCooldown.lastShownTime = lastShownTime }
    }

    // A new request is allowed once 10 seconds have passed since the last recorded time.
    fun canShowAd() = synchronized(this) {
        val now = Date().time
        // Zero or less means nothing is recorded. For example, recorded at 1000 and now 9000 gives
        // 8000 ms, so a request is not yet allowed.
        getLastShownTime() <= 0 || now - getLastShownTime() >= 10_000L
    }
}
