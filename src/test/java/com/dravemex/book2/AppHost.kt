/*
 * Prepares a Robolectric test process to behave like a started app on a device. start must run
 * before the app's code. It sets the install source, a validated network, Firebase, the process
 * name and a real WorkManager, then binds the media service. backend points the host preference at
 * a local server, and await runs the main looper until a condition holds.
 */
package com.dravemex.book2

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.media.MediaBrowserServiceCompat
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import backend.BackendServer
import com.dravemex.book2.player.MediaService
import com.dravemex.book2.prefs.Preferences
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part that Android does and Robolectric does not: before the app's code runs, the
 * manifest's providers initialise Firebase and WorkManager. WorkManager runs its work on its own
 * background threads, as on a device, so a test waits for a worker's result through [await].
 */
object AppHost {
    /** The media service Android created for this start; Android destroys it once it is done. */
    lateinit var media: ServiceController<MediaService>

    fun start(): SApplication {
        val app = RuntimeEnvironment.getApplication() as SApplication
        // an app on a device was installed by something; here it was side-loaded
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        // a device online: Android validates the active network, WorkManager's CONNECTED constraint waits for that
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to whatever network activeNetwork reports, so the app's
        // connectivity checks see that network as online.
        app.getSystemService(ConnectivityManager::class.java).let { shadowOf(it).setNetworkCapabilities(it.activeNetwork, caps) }
        // Clearing first lets start run again in the same JVM, where initializeApp would otherwise
        // throw because a default app already exists.
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        // Android runs the app in its default process (named after the package); WorkManager's
        // in-process scheduler runs work only there
        // (the package parser names it so; Robolectric leaves ApplicationInfo.processName null)
        if (app.applicationInfo.processName == null) app.applicationInfo.processName = app.packageName
        // The shadow's process name must match applicationInfo.processName. When that is unset,
        // the package name is used instead.
        org.robolectric.shadows.ShadowApplication.setProcessName(app.applicationInfo.processName ?: app.packageName)
        val config = Configuration.Builder().build()
        // setDelegate replaces the instance that WorkManager.getInstance returns, so the app's
        // code and the workers use this one.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        // binding to the media service: Android creates it and hands its binder to the browser
        val bind = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
        // create() runs onCreate, which the service needs before onBind can return its binder.
        media = Robolectric.buildService(MediaService::class.java, bind).create()
        val service = media.get()
        // This local ComponentName shadows the media field for the rest of start, while the field
        // still holds the service controller.
        val media = ComponentName(app, MediaService::class.java)
        // A bindService for this component with the SERVICE_INTERFACE action receives the binder
        // of the service created above, so no second instance is built.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(bind).setComponent(media), media, service.onBind(bind)
        )
        // this host has no Play Store: binding to its in-app review service fails
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
        return app
    }

    /** Starts the stand-in backend (once per test JVM) and points the app's `host` setting at it. */
    fun backend(): String {
        // The port comes from BackendServer.shared().
        val host = "http://127.0.0.1:${BackendServer.shared()}/book/api/"
        Preferences.getInstance().putString("host", host)
        return host
    }

    /**
     * Runs the main looper until [done] holds: the app's tasks complete on background threads and
     * post their callbacks to the main thread, as on a device. Fails after [seconds].
     */
    fun <T> await(seconds: Int = 10, done: () -> T?): T {
        // The deadline is in wall-clock milliseconds. The default of 10 gives 10000 ms from now.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            ShadowLooper.idleMainLooper()
            // Null and Boolean false both mean not done yet. So done may return either a value or
            // a Boolean, and a true result is returned as true.
            done()?.let { if (it != false) return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            // The pause gives the background threads time to finish and post to the main looper
            // before the next idle.
            Thread.sleep(20)
        }
    }
}
