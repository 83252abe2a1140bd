/*
 * Checks that taps on push notifications end on the right screen. The first test has
 * FCMNotificationServices post a notification and replays the tap over a live main screen. The
 * others give StartingActivity the launcher intent of a tray notification, once from a cold start
 * and once while a splash is running. Success is read from the nav controller's destination and
 * its request_id or book_id argument.
 */
package com.dravemex.book2.screen.starting

import android.app.NotificationManager
import android.content.Context
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import com.dravemex.book2.AppHost
import com.dravemex.book2.SApplication
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.splash.SplashScreenActivity
import com.dravemex.book2.services.FCMNotificationServices
import com.google.firebase.messaging.RemoteMessage
import com.openfreebooks.audiobooks.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTapTest {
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
    fun tapOnARequestNotificationOpensTheRequestDetail() {
        // The main screen is alive before the message arrives; the tap is expected to navigate
        // inside it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        Robolectric.buildService(FCMNotificationServices::class.java).create().get().onMessageReceived(
            RemoteMessage(bundleOf("title" to "New comment", "request_id" to "r1", "allow_in_foreground" to "1"))
        )
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // the user taps it: Android starts StartingActivity over the main screen, which it resumes
        // when StartingActivity finishes
        shadowOf(app).clearNextStartedActivities()
        // single() also asserts that exactly one notification was posted; send() fires its
        // PendingIntent.
        shown.allNotifications.single().contentIntent.send()
        main.pause()
        val starting = Robolectric.buildActivity(StartingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(true, starting.isFinishing)
        // StartingActivity finishes and starts nothing, so the request detail must appear in the
        // existing main screen's navigation rather than in a new activity.
        assertNull(shadowOf(app).nextStartedActivity)
        main.resume()

        val nav = Navigation.findNavController(main.get(), R.id.root_nav_host)
        AppHost.await { nav.currentDestination?.id == R.id.book_request_detail_fragment }
        assertEquals("r1", nav.currentBackStackEntry!!.arguments!!.getString("request_id"))
    }

    /** A tap on a notification that FCM itself put in the tray: Android starts the launcher activity with the message's data. */
    @Test
    fun trayTapOnABookNotificationOpensTheBookFromAColdStart() {
        // Marked done so the splash goes to the main screen, not onboarding.
        SessionManager.markOnboardingDone()
        val tap = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtras(bundleOf("google.message_id" to "m1", "from" to "/topics/news", "item_id" to "b2"))
        // The package's launcher intent must resolve to StartingActivity, where a tray tap lands.
        assertEquals(StartingActivity::class.java.name, tap.component!!.className)
        val starting = Robolectric.buildActivity(StartingActivity::class.java, tap).setup().get()
        // Each step is built from the intent the previous one started, so item_id must travel
        // through the splash and the main screen for b2 to open.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, shadowOf(starting).nextStartedActivity).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.await { shadowOf(splash).nextStartedActivity }).setup().get()
        val nav = Navigation.findNavController(main, R.id.root_nav_host)
        AppHost.await { nav.currentDestination?.id == R.id.book_detail_fragment }
        assertEquals("b2", nav.currentBackStackEntry!!.arguments!!.getString("book_id"))
    }

    /** A tray tap while the splash is still starting the app: the splash goes on, no second one starts. */
    @Test
    fun trayTapWhileTheSplashRunsStartsNoSecondSplash() {
        SessionManager.markOnboardingDone()
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        shadowOf(app).clearNextStartedActivities()
        val tap = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtras(bundleOf("item_id" to "b2"))
        Robolectric.buildActivity(StartingActivity::class.java, tap).setup()
        // The splash's own starts share this queue, so every start after the tap is read and none
        // may be a second splash.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }
        assertTrue(started.none { it == SplashScreenActivity::class.java.name })
        splash.destroy()
    }
}
