/*
 * Follows a shared book link from a browser intent to the book's detail screen. The package
 * manager picks the activity that answers the link, and the test then builds each started activity
 * in turn. It checks that the link starts exactly one splash and that navigation ends on book b2.
 */
package com.dravemex.book2.screen.starting

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.navigation.Navigation
import com.dravemex.book2.AppHost
import com.dravemex.book2.SApplication
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.splash.SplashScreenActivity
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.googleAnalyticsParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase
import com.openfreebooks.audiobooks.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SharedLinkTest {
    private lateinit var app: SApplication

    @Before
    fun start() {
        app = AppHost.start()
        AppHost.backend()
        // a fresh process: no main screen alive and no splash running (earlier tests in this JVM
        // may have left theirs undestroyed)
        MainActivity.getActivityReference()?.clear()
        SessionManager.getInstance().isSplashRunning = false
    }

    @Test
    fun sharedLinkStartsTheAppOnceAndOpensItsBook() {
        SessionManager.markOnboardingDone()
        // the link as the share job builds it (BookDetailViewModel.share)
        val link = Firebase.dynamicLinks.shortLinkAsync {
            link = Uri.parse("https://app.library.example/?item_id=b2")
            domainUriPrefix = "https://app.library.example"
            googleAnalyticsParameters { source = "inapp"; medium = "share"; campaign = "user_share_item_b2" }
        }.result.shortLink
        val view = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
        // MATCH_DEFAULT_ONLY keeps only activities whose filter also has CATEGORY_DEFAULT, as a
        // browser's VIEW intent needs, so the manifest must route this link to DeepLinkActivity.
        val target = app.packageManager.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.name
        assertEquals(DeepLinkActivity::class.java.name, target)

        shadowOf(app).clearNextStartedActivities()
        // setClassName pins the intent to the resolved activity so Robolectric can build it
        // directly.
        Robolectric.buildActivity(DeepLinkActivity::class.java, view.setClassName(app, target)).setup()
        // Posted work runs first, so every start the link causes is queued before the list is
        // read.
        ShadowLooper.idleMainLooper()
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // The drained list must hold the splash alone: the link starts the app once.
        assertEquals(listOf(SplashScreenActivity::class.java.name), started.map { it.component!!.className })

        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, started[0]).setup()
        val toMain = AppHost.await { shadowOf(app).nextStartedActivity }
        splash.destroy() // it finished itself
        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        val nav = Navigation.findNavController(main, R.id.root_nav_host)
        AppHost.await { nav.currentDestination?.id == R.id.book_detail_fragment }
        assertEquals("b2", nav.currentBackStackEntry!!.arguments!!.getString("book_id"))
    }
}
