/*
 * Keeps one lazily created, process-wide session holding the current user plus mutable app
 * counters, tokens and flags. Companion functions guard the user with LOCK: reads fall back to
 * UserStorage, and each save sets memory, posts to the event dispatcher, then persists. Onboarding
 * and review-notice flags are stored separately as Preferences booleans.
 */
package com.dravemex.book2.common.session

import com.dravemex.book2.util.UserStorage
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.prefs.Preferences
import com.dravemex.book2.repository.model.User
import org.json.JSONObject
import java.util.Collections

class SessionManager {

    companion object {
        @Volatile
        private var instance: SessionManager? = null
        private val LOCK = Any()

        fun getInstance(): SessionManager {
            // Double-checked: the volatile read skips locking once the instance is built, and the
            // second check inside LOCK stops two threads from each creating one.
            return instance ?: synchronized(LOCK) {
                instance ?: SessionManager().also { instance = it }
            }
        }

        // Falls back to the stored user when none is cached in memory yet.
        fun getCurrentUser(): User? = synchronized(LOCK) {
            val session = getInstance()
            val user = session.user
            if (user == null) {
                val loadUser = UserStorage.loadUser()
                // Re-enters LOCK, which JVM monitors allow; it also posts and persists the loaded
                // value, so a null result is reloaded on the next call.
                saveUser(loadUser)
                loadUser
            } else user
        }

        fun isLoggedIn(): Boolean = synchronized(LOCK) {
            !getCurrentUser()?.userId.isNullOrBlank()
        }

        fun saveUser(user: User?) {
            synchronized(LOCK) {
                getInstance().user = user
                EventDispatcher.postUser(user)
                UserStorage.saveUser(user)
            }
        }

        fun isOnboardingDone(): Boolean = Preferences.getInstance().getBoolean("got_onboarding")

        fun markOnboardingDone() {
            Preferences.getInstance().putBoolean("got_onboarding", true)
        }

        fun isReviewNoticeShown(): Boolean = Preferences.getInstance().getBoolean("got_review_notice")

        fun markReviewNoticeShown() {
            Preferences.getInstance().putBoolean("got_review_notice", true)
        }

    }

    var user: User? = null
        set(value) = synchronized(this) { field = value }

    var appOpenCount = 0
    var isRatingPromptShown = false
    var anonymousUid: String? = ""
    var lastUserRate = 0
    var authToken: String? = null
    var deviceId: String? = ""

    val viewedBookIds = Collections.synchronizedList(ArrayList<String>())

    var isSplashRunning = false
    var config: JSONObject? = null

}
