/*
 * Prepares a builder for download notifications. It first makes sure the download channel exists,
 * because on Android O and later a notification is only shown on an existing channel. Tapping the
 * notification opens StartingActivity, and the notification then dismisses itself. The builder is
 * returned without a title or content text.
 */
package com.dravemex.book2.notification

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.SApplication
import com.dravemex.book2.screen.starting.StartingActivity

class DownloadNotification : BaseNotification() {

    fun buildNotification(): NotificationCompat.Builder {
        val mIntent = Intent(SApplication.instance, StartingActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12 on.
        val mPendingIntent = PendingIntent.getActivity(SApplication.instance, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The channel id must match the one given to the builder below. Under createChannel's rule
        // this channel gets low importance.
        getNotificationManager().createChannel("com.example.book2.DOWNLOAD", "Audiobook download notification")
        val mBuilder = NotificationCompat.Builder(SApplication.instance!!, "com.example.book2.DOWNLOAD")
        mBuilder.setAutoCancel(true)
        mBuilder.setSubText(SApplication.instance!!.getString(R.string.state_download_downloading))
        mBuilder.setSmallIcon(R.drawable.ic_notification)
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        mBuilder.setContentIntent(mPendingIntent)
        // With false, each re-post under the same notification id may sound or vibrate again.
        mBuilder.setOnlyAlertOnce(false)
        return mBuilder
    }
}
