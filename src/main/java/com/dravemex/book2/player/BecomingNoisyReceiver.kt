/*
 * Pauses playback when the system reports that audio is becoming noisy, such as when headphones
 * are unplugged. The pause is sent through a controller on the given session's transport controls
 * rather than to a player directly. The isRegistered flag makes repeated register or unregister
 * calls do nothing, so the receiver is never added twice or removed while absent.
 */
package com.dravemex.book2.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat

class BecomingNoisyReceiver(
    private val context: Context,
    sessionToken: MediaSessionCompat.Token
) : BroadcastReceiver() {

    private var isRegistered = false

    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    private val mediaController = MediaControllerCompat(context, sessionToken)

    fun register() {
        if (!isRegistered) {
            context.registerReceiver(this, intentFilter)
            isRegistered = true
        }
    }

    fun unregister() {
        if (isRegistered) {
            context.unregisterReceiver(this)
            isRegistered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The filter already limits broadcasts to this action, and this check repeats it.
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            mediaController.transportControls.pause()
        }
    }
}
