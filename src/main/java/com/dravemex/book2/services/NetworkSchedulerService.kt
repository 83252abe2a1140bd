/*
 * Relays system connectivity broadcasts to the app's event dispatcher, whether it runs as a
 * JobScheduler job or as a started service. onCreate builds the ConnectivityReceiver with this
 * service as its listener, and onStartJob registers it. onStopJob unregisters it and onDestroy
 * calls onStopJob, so registering and unregistering stay paired for each instance.
 */
package com.dravemex.book2.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.receivers.ConnectivityReceiver
import com.dravemex.book2.util.AppLogger

class NetworkSchedulerService : JobService(), ConnectivityReceiver.ConnectivityListener {
    private val tag = NetworkSchedulerService::class.java.simpleName

    private var networkReceiver: ConnectivityReceiver? = null

    /**
     * Each broadcast the receiver forwards ends up here, and the connected flag is posted as it
     * is.
     */
    override fun onConnectivityChanged(connected: Boolean) {
        EventDispatcher.postBooleanFlag(connected)
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.LOGGER.debug("$tag:Service created")
        // The receiver is created and wired to this listener once per service instance, before
        // onStartJob (or onStartCommand through it) registers it.
        networkReceiver = ConnectivityReceiver()
        networkReceiver!!.setListener(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.LOGGER.debug("$tag:onStartCommand")
        // Started by MainActivity rather than by JobScheduler: watches the network until stopped.
        onStartJob(null)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        onStopJob(null)
        super.onDestroy()
    }

    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        AppLogger.LOGGER.debug("$tag:onStartJob" + networkReceiver)
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        // Returning true tells JobScheduler the work goes on after this returns, so the job stays
        // active until it is stopped.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        AppLogger.LOGGER.debug("$tag:onStopJob")
        unregisterReceiver(networkReceiver)
        // Returning true asks JobScheduler to reschedule the job after it is stopped.
        return true
    }
}
