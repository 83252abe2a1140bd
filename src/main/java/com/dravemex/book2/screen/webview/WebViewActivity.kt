/*
 * Shows a page in a WebView, taking the url and header title from the launching intent's extras.
 * It enables JavaScript and DOM storage, loads the url, mirrors load progress from
 * ProgressChromeClient into a progress bar, and reloads on pull-to-refresh. On destroy it unhooks
 * the client and refresh listener and destroys the WebView.
 */
package com.dravemex.book2.screen.webview

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.booklist.BaseActivity

class WebViewActivity : BaseActivity(), ProgressListener {

    private var url: String? = null
    private var title: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_webview
    }

    override fun preInit() {
        if (intent == null)
            return

        // Either extra may be missing and then stays null; initData reads these fields, which are
        // only assigned here.
        url = intent.getStringExtra("url")
        title = intent.getStringExtra("title")
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.title_text_view).text = title

        findViewById<ImageView>(R.id.back_image_view).setOnClickListener { onBackClicked(it) }

        // A null or blank url stops setup here, so no page loads and pull-to-refresh is never
        // wired.
        if (url.isNullOrBlank())
            return


        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { onRefreshRequested() }

        findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.web_view).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.web_view).settings.setAppCacheEnabled(false)
        findViewById<WebView>(R.id.web_view).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.web_view).settings.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<WebView>(R.id.web_view).settings.setOffscreenPreRaster(true)
        }


        findViewById<WebView>(R.id.web_view).webChromeClient = ProgressChromeClient(this)

        findViewById<WebView>(R.id.web_view).loadUrl(url ?: "")
    }

    override fun initListeners() {
    }

    private fun onBackClicked(v: View) {
        onBackPressed()
    }

    private fun onRefreshRequested() {
        findViewById<WebView>(R.id.web_view).reload()
    }

    /**
     * Below 100 the bar is shown and set to the value, so 40 shows 40. At 100 a visible bar is
     * hidden and the refresh spinner stopped, while a bar that is already hidden is left alone.
     */
    override fun onProgress(progress: Int) {
        if (progress >= 100 && findViewById<ProgressBar>(R.id.progress_bar).visibility == View.VISIBLE) {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            return
        }

        if (progress < 100) {
            if (findViewById<ProgressBar>(R.id.progress_bar).visibility != View.VISIBLE) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            }

            findViewById<ProgressBar>(R.id.progress_bar).progress = progress
        }
    }

    override fun onDestroy() {
        // Detaching the chrome client before destroy stops further progress callbacks into this
        // finishing activity.
        val webView = findViewById<WebView>(R.id.web_view)
        webView?.webChromeClient = null

        findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.setOnRefreshListener(null)

        webView?.destroy()

        super.onDestroy()
    }
}
