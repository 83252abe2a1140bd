/*
 * Turns Firebase Cloud Messaging pushes into local notifications, driven only by the message's
 * data map. Messages with an empty data map are dropped, and the foreground rule below decides
 * whether anything is shown. A message with no image goes straight to BaseNotification as JSON.
 * One with an image URL is handed to ImageNotificationWorker through WorkManager, which downloads
 * the picture off the main thread and shows the notification itself.
 */
package com.dravemex.book2.services

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dravemex.book2.SApplication
import com.dravemex.book2.common.ext.isAppInForeground
import com.dravemex.book2.notification.BaseNotification
import com.dravemex.book2.notification.remoteMessageToJson
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.worker.ImageNotificationWorker

class FCMNotificationServices : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        AppLogger.LOGGER.debug(
            "FCMNotificationServices > onMessageReceived " +
                    "> $message" +
                    "\nnotification: ${message.notification}" +
                    "\ndata: ${message.data}" +
                    "\nkeys: ${message.data.keys}" +
                    "\nvalues: ${message.data.values}" +
                    "\nfrom: ${message.from}" +
                    "\nmessageId: ${message.messageId}" +
                    "\nmessageType: ${message.messageType}" +
                    "\nsentTime: ${message.sentTime}" +
                    "\nto: ${message.to}" +
                    "\nisAppForeground: ${applicationContext.isAppInForeground()}" +
                    "\nactivityRunning: ${SApplication.instance?.startedActivityCount}"
        )
        val messageData = message.data

        // Messages that carry only a notification block and no data stop here.
        if (messageData.isNullOrEmpty()) return
        // In the background a notification is always shown; in the foreground only when
        // allow_in_foreground is exactly "1". A missing key or any other value then shows nothing.
        if (!applicationContext.isAppInForeground() || message.data.containsKey("allow_in_foreground") && message.data["allow_in_foreground"] == "1") {
            // nếu không có ảnh thì xử lý thông báo bình thường
            // nếu có ảnh, thì tải ảnh rồi hiện nội dung
            if (message.notification?.imageUrl?.toString()
                    .isNullOrBlank() && !message.data.containsKey(
                    "image_url"
                )
            ) {
                // Both branches pass the whole message to the notification code as the JSON built
                // by remoteMessageToJson.
                BaseNotification().showNotification(
                    message.remoteMessageToJson()
                )
                return
            }

            // The JSON is stored as a string under the key "data", the key that
            // ImageNotificationWorker reads back.
            val notificationWorker =
                OneTimeWorkRequestBuilder<ImageNotificationWorker>().setInputData(
                    workDataOf(
                        "data" to message.remoteMessageToJson().toString()
                    )
                ).build()
            // No unique name is used, so each incoming message enqueues its own independent
            // one-time request.
            WorkManager.getInstance(applicationContext).beginWith(notificationWorker).enqueue()
            return
        }
    }

    /**
     * Here a refreshed token is only logged.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        AppLogger.LOGGER.debug("=> newTk received")
    }
}
