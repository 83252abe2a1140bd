/*
 * Callbacks an AdData slot uses to report load failure and closing.
 */
package com.dravemex.book2.ads

interface AdListener {
    fun onAdFailed(adData: AdData)
    fun onAdClosed(adData: AdData)
}
