/*
 * Forwards each connectivity broadcast to the single registered listener as one flag taken from
 * context.isNetworkAvailable().
 */
package com.dravemex.book2.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dravemex.book2.common.ext.isNetworkAvailable

class ConnectivityReceiver : BroadcastReceiver() {

    private var listener: ConnectivityListener? = null

    fun setListener(connectivityListener: ConnectivityListener?) {
        listener = connectivityListener
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // setListener must run before any broadcast arrives, because the !! throws when no
        // listener is set.
        listener!!.onConnectivityChanged(context.isNetworkAvailable())
    }

    interface ConnectivityListener {
        fun onConnectivityChanged(isConnected: Boolean)
    }
}
