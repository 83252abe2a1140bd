package com.dravemex.book2.ads

import java.util.Date

object AdCooldown {
    private var lastFailTime: Long = 0

    fun getLastFailTime(): Long {
        synchronized(this) { return lastFailTime }
    }

    fun setLastFailTime(lastFailTime: Long) {
        synchronized(this) { AdCooldown.lastFailTime = lastFailTime }
    }

    // A new request is allowed once 10 seconds have passed since the last recorded time.
    fun canLoadAd() = synchronized(this) {
        val now = Date().time
        // Zero or less means nothing is recorded. For example, recorded at 1000 and now 9000 gives
        // 8000 ms, so a request is not yet allowed.
        getLastFailTime() <= 0 || now - getLastFailTime() >= 10_000L
    }
}
