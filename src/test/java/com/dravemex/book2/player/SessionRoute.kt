/*
 * Routes media session traffic in-process between shadowed MediaSession and MediaController
 * objects. When a session is constructed, it registers a Published record under its token binder.
 * It updates that record whenever it publishes metadata, a queue or a session activity, and pushes
 * each change to every controller holding the same binder. A controller reads the record when it
 * is built, so one made after publishing still sees the current state. It also swaps its session
 * binder for a proxy that turns each controller call into the matching session callback.
 */
package com.dravemex.book2.player

import android.app.PendingIntent
import android.content.Context
import android.media.MediaMetadata
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.lang.reflect.Proxy
import java.util.WeakHashMap

/*
 * Android's media session service, which Robolectric leaves out: it carries a controller's calls
 * (transport controls, commands) to its session's callback, and what the session publishes
 * (metadata, queue, session activity) to its controllers. Register both shadows with
 * @Config(shadows = [RoutedMediaSession::class, RoutedMediaController::class]).
 */

/** What one session has published, kept by the service for the session's controllers. */
private class Published(val session: MediaSession) {
    var metadata: MediaMetadata? = null
    var queue: List<MediaSession.QueueItem>? = null
    var activity: PendingIntent? = null
}

/**
 * Keyed by the session token's binder, which controllers hold too, so both sides find the same
 * record; the map is weak, so a collected binder takes its record with it.
 */
private val published = WeakHashMap<ISessionController, Published>()
/**
 * Each controller's session binder, which lets a session find its controllers.
 */
private val controllers = WeakHashMap<MediaController, ISessionController>()

/**
 * Matches this session's binder by identity, then takes each controller's Robolectric shadow to
 * push state into.
 */
private fun MediaSession.controllers() = controllers.filterValues { it === sessionToken.binder }.keys
    .map { Shadow.extract<ShadowMediaController>(it) }

/**
 * Callbacks are posted to the main looper, so tests see them only when that looper is idled.
 */
private fun toMain(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

@Implements(MediaSession::class)
class RoutedMediaSession : ShadowMediaSession() {
    @RealObject private lateinit var session: MediaSession
    private val real get() = reflector(Real::class.java, session)
    // getValue throws if the session was built without passing through this shadow's constructor.
    private val state get() = published.getValue(session.sessionToken.binder)

    @Implementation
    protected fun __constructor__(context: Context, tag: String, info: Bundle?) {
        // The real constructor runs first so that sessionToken exists before it serves as the key.
        real.__constructor__(context, tag, info)
        published[session.sessionToken.binder] = Published(session)
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        real.setMetadata(metadata)
        state.metadata = metadata
        // Sets the value controllers return at once, then notifies their callbacks later on the
        // main thread.
        session.controllers().forEach { it.setMetadata(metadata); toMain { it.executeOnMetadataChanged(metadata) } }
    }

    @Implementation
    protected fun setQueue(queue: List<MediaSession.QueueItem>?) {
        real.setQueue(queue)
        state.queue = queue
        // The shadow controller stores no queue, so getQueue reads it from the record instead.
        session.controllers().forEach { c -> toMain { c.callbacks.forEach { it.onQueueChanged(queue) } } }
    }

    @Implementation
    protected fun setSessionActivity(activity: PendingIntent?) {
        real.setSessionActivity(activity)
        state.activity = activity
        // Only the stored value that controllers return changes; no callback fires.
        session.controllers().forEach { it.setSessionActivity(activity) }
    }

    @ForType(MediaSession::class)
    private interface Real {
        @Direct fun __constructor__(context: Context, tag: String, info: Bundle?)
        @Direct fun setMetadata(metadata: MediaMetadata?)
        @Direct fun setQueue(queue: List<MediaSession.QueueItem>?)
        @Direct fun setSessionActivity(activity: PendingIntent?)
    }
}

@Implements(MediaController::class)
class RoutedMediaController : ShadowMediaController() {
    @RealObject private lateinit var controller: MediaController
    private var system: ISessionController? = null

    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        // Kept in the field for getQueue and captured by the proxy below.
        val system = token.binder.also { system = it }
        controllers[controller] = system
        // Catches up on whatever the session published before this controller existed.
        published[system]?.let { setMetadata(it.metadata); setSessionActivity(it.activity) }
        // ISessionController.play(pkg) reaches ISessionCallback.onPlay(pkg, pid, uid), and so on
        val route = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { _, m, args ->
            val name = when (m.name) {
                "sendCommand" -> "onCommand"
                "skipToQueueItem" -> "onSkipToTrack"
                "sendCustomAction" -> "onCustomAction"
                else -> "on" + m.name.replaceFirstChar { it.uppercase() }
            }
            // Session callbacks take pid and uid after the package argument, hence two more
            // parameters than the controller method.
            val target = ISessionCallback::class.java.methods.find { it.name == name && it.parameterCount == m.parameterCount + 2 }
            val session = published[system]?.session
            // A call with no matching callback, or whose session is no longer registered, goes to
            // the original binder.
            if (target == null || session == null) return@newProxyInstance m.invoke(system, *(args ?: emptyArray()))
            // Reads the session's own callback stub by reflection, so the call arrives as if from
            // the service, carrying this process's pid and uid.
            val callback = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
            target.invoke(callback, args[0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
        }
        // Swaps the controller's binder for the proxy, so transport controls and commands go
        // through the routing above.
        MediaController::class.java.getDeclaredField("mSessionBinder").apply { isAccessible = true }.set(controller, route)
    }

    @Implementation
    protected fun getQueue(): List<MediaSession.QueueItem>? = published[system]?.queue
}
