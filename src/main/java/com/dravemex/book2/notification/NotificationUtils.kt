/*
 * Extension helpers for notifications. They create a channel only on Android O and later and only
 * if it does not exist yet. They also flatten a Firebase RemoteMessage, or the Bundle form it
 * arrives in, into a JSONObject with matching key names. Another helper reads an image URL stored
 * under either of two keys.
 */
package com.dravemex.book2.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.dravemex.book2.common.ext.getStringOrNull
import org.json.JSONObject

/**
 * getNotificationChannel exists only from API 26; here it is reached through shouldCreateChannel
 * after the version check.
 */
fun NotificationManager.hasChannel(channel: String): Boolean {
    return getNotificationChannel(channel) != null
}

fun NotificationManager.shouldCreateChannel(channel: String): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    return !hasChannel(channel)
}

/**
 * Creation is skipped when the channel exists, so an existing channel keeps its original name,
 * description and importance.
 */
fun NotificationManager.createChannel(channelId: String, name: String, description: String? = "") {
    if (shouldCreateChannel(channelId)) {
        // The normal channel gets default importance, every other channel low importance.
        val channel = NotificationChannel(
            channelId, name, if (channelId == "com.example.book2.NORMAL") {
                NotificationManager.IMPORTANCE_DEFAULT
            } else {
                NotificationManager.IMPORTANCE_LOW
            }
        )
        channel.description = description
        this.createNotificationChannel(channel)
    }
}

/**
 * JSONObject.put with a null value removes the key, so absent fields are left out. Data entries
 * are written last and overwrite same-named fields such as "title".
 */
fun RemoteMessage.remoteMessageToJson(): JSONObject {
    val json = JSONObject()
    json.put("from", from)
    json.put("sentTime", sentTime)
    json.put("ttl", ttl)
    json.put("messageId", messageId)
    json.put("messageType", messageType)
    notification?.let { notification ->
        json.put("link", notification.link?.toString())
        json.put("imageUrl", notification.imageUrl?.toString())
        json.put("title", notification.title)
        json.put("body", notification.body)
        json.put("channelId", notification.channelId)
        json.put("clickAction", notification.clickAction)
    }

    for ((key, value) in data) {
        json.put(key, value)
    }
    return json
}

// Firebase's own bundle keys are stored under the same names as in remoteMessageToJson.
fun Bundle.bundleToJson(): JSONObject {
    val json = JSONObject()
    for (key in this.keySet()) {
        when (key) {
            "google.sent_time" -> json.put("sentTime", get("google.sent_time"))
            "google.ttl" -> json.put("ttl", get("google.ttl"))
            "message_type" -> json.put("messageType", get("message_type"))
            "from" -> json.put("from", get("from"))
            "google.message_id" -> json.put("messageId", get("google.message_id"))
            else -> json.put(key, get(key))
        }
    }
    return json
}

/**
 * Prefers "imageUrl", the key written by remoteMessageToJson, and falls back to "image_url" when
 * that gives null.
 */
fun JSONObject.getImageUrl(): String? {
    return getStringOrNull("imageUrl") ?: getStringOrNull("image_url")
}
