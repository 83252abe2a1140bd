/*
 * Hands data messages straight to FCMNotificationServices.onMessageReceived and reads what the
 * notification manager's shadow lists. It covers a plain message, one with a cover image, one
 * dropped in the foreground, and one shown once the process is reported in the background. Glide
 * is rebuilt with a recording bitmap pool for the image case and torn down at the end, so later
 * tests do not inherit it.
 */
package com.dravemex.book2.services

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import androidx.core.os.bundleOf
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.request.RequestOptions
import com.dravemex.book2.AppHost
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private lateinit var host: String

    @Before
    fun start() {
        AppHost.start()
        host = AppHost.backend()
    }

    /** The push service hands a data message to the app's messaging service. */
    private fun deliver(vararg data: Pair<String, String>) =
        Robolectric.buildService(FCMNotificationServices::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundleOf("from" to "/topics/news", *data)))

    @Test
    fun dataMessagesShowTheirNotifications() {
        val app = RuntimeEnvironment.getApplication()
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        deliver("title" to "New book", "body" to "Listen now", "item_id" to "b2", "allow_in_foreground" to "1")
        // single() also asserts that nothing else was posted.
        val plain = shown.allNotifications.single()
        assertEquals("New book", plain.extras.getString(Notification.EXTRA_TITLE))

        // a device short of memory: Glide keeps no bitmap in memory, it recycles one as soon as its
        // target is cleared; here the host notes whether the notification was out by then
        val outWhenRecycled = CopyOnWriteArrayList<Boolean>()
        Glide.tearDown()
        Glide.init(app, GlideBuilder().setDefaultRequestOptions(RequestOptions().skipMemoryCache(true)).setBitmapPool(object : BitmapPoolAdapter() {
            // Runs on each recycle, before the bitmap goes back to the pool, so the list gets one
            // flag per recycled bitmap.
            override fun put(bitmap: Bitmap) {
                outWhenRecycled += shown.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "With cover" }
                super.put(bitmap)
            }
        }))
        // Swapping the API path for /files/cover-b1.png gives the cover's address on the same
        // host, the path where BackendServer serves its files.
        val cover = host.replace("/book/api/", "/files/cover-b1.png")
        deliver("title" to "With cover", "body" to "Look", "image_url" to cover, "allow_in_foreground" to "1")
        // The image must be fetched before the notification appears, hence the argument 20 to the
        // wait.
        val withImage = AppHost.await(20) { shown.allNotifications.find { it.extras.getString(Notification.EXTRA_TITLE) == "With cover" } }
        // EXTRA_PICTURE comes from BigPictureStyle, so the cover reached the expanded
        // notification.
        assertNotNull(withImage.extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE))
        // There is exactly one recycle, and it came after the notification was posted: the bitmap
        // was not freed while still in use.
        assertEquals(listOf(true), AppHost.await { outWhenRecycled.toList().takeIf { it.isNotEmpty() } })

        deliver("title" to "Hidden", "body" to "not allowed")
        // Without allow_in_foreground, and with the process not yet reported in the background,
        // nothing is posted.
        assertNull(shown.allNotifications.find { it.extras.getString(Notification.EXTRA_TITLE) == "Hidden" })
        // with the app in the background a message is shown without allow_in_foreground
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo().apply { processName = app.packageName; importance = IMPORTANCE_CACHED }))
        deliver("title" to "In background", "body" to "shown")
        assertNotNull(shown.allNotifications.find { it.extras.getString(Notification.EXTRA_TITLE) == "In background" })
        Glide.tearDown()
    }
}
