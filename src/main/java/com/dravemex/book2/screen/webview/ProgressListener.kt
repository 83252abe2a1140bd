/*
 * Callback for WebView page-load progress values, as sent by ProgressChromeClient.
 */
package com.dravemex.book2.screen.webview

interface ProgressListener {
    fun onProgress(progress: Int)
}
