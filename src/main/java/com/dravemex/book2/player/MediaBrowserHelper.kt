/*
 * Builds the player view model's factory around a MediaBrowserConnection to MediaService. The
 * connection is made from the application context, never from the caller's own context.
 */
package com.dravemex.book2.player

import android.content.ComponentName
import android.content.Context

object MediaBrowserHelper {
    private fun createMediaBrowserConnection(context: Context) = MediaBrowserConnection.getInstance(
        context,
        ComponentName(context, MediaService::class.java)
    )

    fun createViewModelFactory(context: Context): PlayerViewModel.PlayerViewModelFactory {
        // The application context does not end with an activity that calls this.
        val appContext = context.applicationContext
        val browser = createMediaBrowserConnection(appContext)
        return PlayerViewModel.PlayerViewModelFactory(browser)
    }

}
