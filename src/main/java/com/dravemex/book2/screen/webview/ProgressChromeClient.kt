/*
 * Forwards a WebView's page-load progress to an optional ProgressListener after the default
 * WebChromeClient handling.
 */
package com.dravemex.book2.screen.webview

import android.webkit.WebChromeClient
import android.webkit.WebView

internal class ProgressChromeClient(private val listener: ProgressListener?) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        listener?.onProgress(newProgress)
    }
}
