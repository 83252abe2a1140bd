/*
 * Checks the personal tab's links. Each web-page item opens the in-app web view with its title and
 * its URL from Remote Config. The rights item opens an outside viewer, and share and rate point at
 * the app's store page with utm_medium set to share or rate. Every expected URL is read back from
 * Remote Config, so the test follows whatever values the app's start activated.
 */
package com.dravemex.book2.account

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.dravemex.book2.account.Account.tap
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.webview.WebViewActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.openfreebooks.audiobooks.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PersonalPagesTest {
    @Before
    fun start() = Account.start()

    /** A page's URL, as the app's start activated it from Remote Config. */
    private fun url(key: String) = FirebaseRemoteConfig.getInstance().getString(key).also { assertTrue(it.startsWith("https://")) }

    @Test
    fun policyTermsPrivacyAndHelpOpenInTheWebPageScreen() {
        val main = Account.personalTab()
        // Each triple is the menu item, its Remote Config key and the title the page must show.
        for ((item, key, title) in listOf(
            Triple(R.id.item_term_of_services, "term_of_service_url", "Terms of service"),
            Triple(R.id.item_comment_policy, "comment_policy_url", "Comment posting policy"),
            Triple(R.id.item_privacy, "privacy_url", "Privacy policy"),
            Triple(R.id.item_get_help, "q_and_a", "Get help"),
        )) {
            assertEquals(View.VISIBLE, main.findViewById<View>(item).visibility)
            tap(main, item)
            // started pops the start it found, so each turn of the loop sees only its own page.
            val page = Account.open(WebViewActivity::class.java, Account.started(main, WebViewActivity::class.java))
            assertEquals(title, page.findViewById<TextView>(R.id.title_text_view).text.toString())
            // The Robolectric shadow records the last URL loaded into the web view.
            assertEquals(url(key), shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
            assertTrue(page.findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled)
        }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.item_rights).visibility)
        tap(main, R.id.item_rights)
        // Rights leaves the app with a plain view intent instead of the web page screen.
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(url("rights_url"), browser.dataString)
    }

    /**
     * The referrer value is URL-encoded, so utm_source and utm_medium travel together as one query
     * value.
     */
    private fun playUrl(main: MainActivity, medium: String) =
        "https://play.google.com/store/apps/details?id=${main.packageName}&referrer=utm_source%3Dinapp%26utm_medium%3D$medium"

    @Test
    fun shareTheAppOffersTheStoreLinkToAnyApp() {
        val main = Account.personalTab()
        tap(main, R.id.item_share)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in its EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(playUrl(main, "share")))
    }

    @Test
    fun rateTheAppOpensItsStorePage() {
        val main = Account.personalTab()
        tap(main, R.id.item_review)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Checks only the prefix, so the rate link may carry further parameters.
        assertTrue(view.dataString!!.startsWith(playUrl(main, "rate")))
    }
}
