/*
 * Posts a user-visible notification from a message JSON on the default-priority channel, with an
 * optional picture. It also builds the PendingIntent that carries the JSON back to the starting
 * screen. The notification manager is looked up from the application instance on every call.
 */
package com.dravemex.book2.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.SApplication
import com.dravemex.book2.common.ext.getStringOrNull
import com.dravemex.book2.screen.starting.StartingActivity
import org.json.JSONObject

/**
 * Shows a notification built from a message JSON (the remoteMessageToJson keys). Tapping it opens
 * StartingActivity with the whole JSON as text under "nof_data".
 */
open class BaseNotification {

    /**
     * Throws if SApplication.instance is null; showNotification returns early in that case before
     * calling this.
     */
    fun getNotificationManager(): NotificationManager =
        SApplication.instance!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun showNotification(json: JSONObject, bitmap: Bitmap? = null) {
        val context = SApplication.instance ?: return
        // Each notification gets its own id and request code, so an earlier one keeps its own data.
        val notificationId = System.currentTimeMillis().toInt()
        val intent = Intent(context, StartingActivity::class.java)
        // The JSON travels as a string because Intent extras cannot hold a JSONObject; the
        // receiver has to parse it again.
        intent.putExtra("nof_data", json.toString())
        // Recent Android versions require a mutability flag such as FLAG_IMMUTABLE;
        // FLAG_UPDATE_CURRENT replaces the extras only when a PendingIntent with the same request
        // code already exists.
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        getNotificationManager().createChannel("com.example.book2.NORMAL", "Audiobook notification")
        val builder = NotificationCompat.Builder(context, "com.example.book2.NORMAL")
            .setContentTitle(json.getStringOrNull("title"))
            .setContentText(json.getStringOrNull("body"))
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        // With a bitmap, the collapsed view shows it as a large icon and the expanded view shows
        // it as a big picture; without one, only text is shown.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
        }
        getNotificationManager().notify(notificationId, builder.build())
    }
}
