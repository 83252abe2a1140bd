/*
 * Supplies device-specific values: ANDROID_ID through the application instance, and the app's
 * cache directory through the context passed in.
 */
package com.dravemex.book2.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.dravemex.book2.SApplication
import java.io.File

object DeviceHelper {
    /**
     * The device's ANDROID_ID, sent as the "device" header; null before the application exists.
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String? = SApplication.instanceSafe?.let {
        Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Where downloaded chapter files are written.
     */
    fun getCacheDirectory(context: Context): File = context.cacheDir
}
