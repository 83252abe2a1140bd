/*
 * Checks that opening the main activity sends an FCM token to the test backend and subscribes the
 * device to a topic named after the app's package. Play services is faked inside the test process,
 * with a package record for the gms package and a REGISTER bind answered by an in-process
 * Messenger. That Messenger records each request and replies with one fixed token. start installs
 * the fake before AppHost.start, and the test only polls the backend and the recorded requests.
 */
package com.dravemex.book2.screen.main

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import backend.BackendServer
import com.dravemex.book2.AppHost
import com.dravemex.book2.SApplication
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private lateinit var app: SApplication
    /**
     * The nested "data" bundle of every request the fake registration service received, in arrival
     * order.
     */
    private val requests = mutableListOf<Bundle>()

    @Before
    fun start() {
        // the device has Play services before the app's process starts
        app = RuntimeEnvironment.getApplication() as SApplication
        playServices("device-token-1")
        AppHost.start()
        AppHost.backend()
    }

    /**
     * The Play services process's part: its FCM registration service, which the messaging library
     * binds to (action c2dm REGISTER), answers every request with this device's token.
     */
    private fun playServices(token: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            @Suppress("DEPRECATION")
            versionCode = 21_000_000
            requestedPermissions = arrayOf("com.google.android.c2dm.permission.SEND")
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms" }
        })
        // The handler runs on the main looper, so requests are answered only as that looper runs.
        // A request without a nested "data" bundle throws here.
        val service = Messenger(Handler(Looper.getMainLooper()) { msg ->
            requests += msg.data.getBundle("data")!!
            msg.replyTo.send(Message.obtain().apply {
                // The reply echoes arg1 so the caller can pair the answer with its request.
                arg1 = msg.arg1
                data = bundleOf("data" to bundleOf("registration_id" to token))
            })
            true
        })
        val register = Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            register, ComponentName("com.google.android.gms", "Register"), service.binder
        )
    }

    @Test
    fun theTokenReachesTheServerAndTheAppsTopicIsSubscribed() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        AppHost.await(30) { BackendServer.hasDeviceToken("device-token-1") }
        // This passes once any recorded request carries gcm.topic "/topics/" plus the app's
        // package name.
        AppHost.await(30) { requests.any { it.getString("gcm.topic") == "/topics/${app.packageName}" } }
    }
}
