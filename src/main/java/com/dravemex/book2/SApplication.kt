/*
 * Keeps a process-wide reference to the running application and counts its started activities.
 * onCreate publishes the instance in the companion and registers one lifecycle tracker. The
 * tracker logs each activity callback and moves the counter up on start and down on stop.
 * onTerminate undoes both steps. The companion exposes the instance both as a volatile field and
 * through a getter that reads it under a lock.
 */
package com.dravemex.book2

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dravemex.book2.util.AppLogger
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication

class SApplication : ZLAndroidApplication() {
    private val tag by lazy { javaClass.simpleName }

    /**
     * Lazy so that the same tracker object is registered in onCreate and unregistered in
     * onTerminate.
     */
    private val lifecycleCallbacks by lazy { ActivityLifecycleTracker() }

    /**
     * Goes up on each onActivityStarted and down on each onActivityStopped, so two starts and one
     * stop leave 1; only the tracker writes it.
     */
    var startedActivityCount = 0
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    override fun onTerminate() {
        instance = null
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        AppLogger.log(">>>> $javaClass > onTerminate")
        super.onTerminate()
    }

    private inner class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            AppLogger.log("$tag:onActivityCreated> $activity")
        }

        override fun onActivityDestroyed(activity: Activity) {
            AppLogger.log("$tag:onActivityDestroyed> $activity")
        }

        override fun onActivityPaused(activity: Activity) {
            AppLogger.log("$tag:onActivityPaused> $activity")
        }

        override fun onActivityResumed(activity: Activity) {
            AppLogger.log("$tag:onActivityResumed> $activity")
        }

        override fun onActivitySaveInstanceState(activity: Activity, data: Bundle) {
            AppLogger.log("$tag:onActivitySaveInstanceState> $activity")
        }

        override fun onActivityStarted(activity: Activity) {
            AppLogger.log("$tag:onActivityStarted> $activity")
            startedActivityCount++
        }

        override fun onActivityStopped(activity: Activity) {
            AppLogger.log("$tag:onActivityStopped> $activity")
            startedActivityCount--
        }
    }

    companion object {
        private val LOCK = Any()

        val instanceSafe: SApplication?
            get() = synchronized(LOCK) {
                instance
            }

        @Volatile
        var instance: SApplication? = null
    }
}
