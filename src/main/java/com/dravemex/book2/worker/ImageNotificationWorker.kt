/*
 * Shows a push notification that has an image. It parses the message JSON passed in as "data" and
 * loads the image URL as a bitmap through Glide. It then shows the notification with the bitmap,
 * or without it if loading failed. Only missing or unparsable input returns failure.
 */
package com.dravemex.book2.worker

import android.content.Context
import android.graphics.Bitmap
import androidx.work.WorkerParameters
import com.bumptech.glide.request.FutureTarget
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.notification.BaseNotification
import com.dravemex.book2.notification.getImageUrl
import com.dravemex.book2.util.Analytics
import org.json.JSONObject

class ImageNotificationWorker(appContext: Context, params: WorkerParameters) :
    AppCoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val data = inputData.getString("data") ?: return Result.failure()
        val json = try {
            JSONObject(data)
        } catch (e: Exception) {
            Analytics.logException(e)
            null
        } ?: return Result.failure()

        val url = json.getImageUrl()

        // The screen width is used for both sides, so a 1080-pixel-wide screen requests a
        // 1080x1080 bitmap.
        val width = applicationContext.resources.displayMetrics.widthPixels

        var targetSubmit: FutureTarget<Bitmap>? = null
        val bitmap: Bitmap? = try {
            targetSubmit =
                GlideImages.with(applicationContext).asBitmap().load(url).submit(width, width)

            // get blocks the thread, which here is a Dispatchers.Default thread from the base
            // class, until Glide finishes or fails.
            targetSubmit.get()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (bitmap == null) {
            BaseNotification().showNotification(json)
        } else {
            BaseNotification().showNotification(json, bitmap)
        }
        // This runs on success and on failure, once the notification is shown: Glide may recycle
        // the bitmap when its target is cleared. If submit itself threw, targetSubmit is still null.
        GlideImages.with(applicationContext).clear(targetSubmit)

        // This is returned even when the image could not be loaded, because the text notification
        // was still shown.
        return Result.success()
    }
}
