/*
 * Routes app events through one ConflatedBroadcastChannel per integer id, held in a SparseArray
 * and created on first lookup. The companion lazily creates a single shared dispatcher, and its
 * helpers wrap payloads and post them under fixed ids 101 to 105. Each post launches a coroutine
 * on the main dispatcher, which finds or creates the channel and sends to it. Subscribers call
 * getChannel with the same id and see only the latest value. After clearAll, the next lookup
 * creates a new channel.
 */
package com.dravemex.book2.dispatcher

import android.util.SparseArray
import com.dravemex.book2.repository.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class KtEventDispatcher : CoroutineScope {
    // One channel per event id, created on first use.
    private val channels by lazy { SparseArray<ConflatedBroadcastChannel<Any>>() }
    /**
     * Coroutines from launch run on the main thread, so the channel lookup and send in post happen
     * there.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    /**
     * Each channel is closed before the map is emptied, so a subscriber still holding an old
     * channel stops receiving; later ids get new channels.
     */
    fun clearAll() {
        for (i in 0 until channels.size()) {
            val channel = channels.valueAt(i)
            channel.cancel()
            channel.close()
        }
        channels.clear()
    }

    fun getChannel(id: Int): ConflatedBroadcastChannel<Any> {
        var channel = channels[id]
        if (channel == null) {
            channel = ConflatedBroadcastChannel()
            channels.put(id, channel)
        }
        return channel
    }

    /**
     * Returns before the value is sent. A channel already closed by some holder is skipped,
     * because sending to a closed channel throws.
     */
    fun post(id: Int, data: Any) {
        launch {
            val channel = getChannel(id)
            if (channel.isClosedForSend) {
                return@launch
            }
            channel.send(data)
        }
    }

    companion object {
        @Volatile
        private var instance: KtEventDispatcher? = null
        private val lock = Any()

        /**
         * The lock is taken only when no instance exists yet; the second check inside stops two
         * threads from each creating one.
         */
        private fun getOrCreateInstance(): KtEventDispatcher? {
            return instance ?: synchronized(lock) {
                instance ?: KtEventDispatcher().also { instance = it }
            }
        }

        fun getChannel(id: Int): ConflatedBroadcastChannel<Any> {
            return getOrCreateInstance()!!.getChannel(id)
        }

        fun clear() {
            getOrCreateInstance()?.clearAll()
        }

        /**
         * The lock guards only scheduling; the send happens later in the launched coroutine. A
         * subscriber reads this event from getChannel(104).
         */
        fun postUser(user: User?) {
            synchronized(lock) {
                getOrCreateInstance()!!.post(104, BaseEvent(user))
            }
        }

        fun postBooleanFlag(flag: Boolean) {
            synchronized(lock) {
                getOrCreateInstance()!!.post(105, BaseEvent(flag))
            }
        }

        fun post(data: BaseEvent) {
            synchronized(lock) {
                getOrCreateInstance()!!.post(101, data)
            }
        }

        /**
         * For example, sendDownloadState("b1", "done") posts BaseEvent("download_state_changed",
         * "b1", "done") on channel 102.
         */
        fun sendDownloadState(bookId: String, value: String) {
            synchronized(lock) {
                getOrCreateInstance()!!.post(102, BaseEvent("download_state_changed", bookId, value))
            }
        }

        fun sendBookmarkChanged(bookId: String, bookmarkChange: Int) {
            synchronized(lock) {
                getOrCreateInstance()!!.post(103, BaseEvent("bookmark_changed", bookId, bookmarkChange))
            }
        }
    }
}
