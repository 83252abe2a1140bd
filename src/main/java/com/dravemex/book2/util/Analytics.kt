/*
 * Turns app events into Firebase Analytics events and Crashlytics records. logEvent and log map
 * their named arguments to fixed keys and hand them to send, which builds the bundle. send drops
 * any value that is neither Int nor String, so null arguments are left out. send returns early
 * until SApplication.instanceSafe is available, while logPseudoId still sets the Crashlytics key
 * in that case.
 */
package com.dravemex.book2.util

import android.app.Activity
import android.os.Bundle
import androidx.core.os.bundleOf
import com.dravemex.book2.SApplication
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Analytics facade: events go to Firebase Analytics, exceptions to Crashlytics. Screens reach it
 * as Analytics (logEvent) and as AnalyticsHelper (log). Named arguments become bundle keys in
 * snake case, and arguments left null are not sent.
 */
object Analytics {

    /**
     * Each argument's key is fixed in the send call below. The audio_* arguments are passed under
     * their own names, which are already snake case.
     */
    fun logEvent(
        event: String,
        source: String? = null,
        index: Int? = null,
        position: Int? = null,
        itemPosition: Int? = null,
        bookPosition: Int? = null,
        itemName: String? = null,
        bookItemName: String? = null,
        bookName: String? = null,
        itemId: String? = null,
        bookItemId: String? = null,
        bookId: String? = null,
        listId: String? = null,
        category: String? = null,
        categoryName: String? = null,
        action: String? = null,
        keyword: String? = null,
        value: String? = null,
        param1: String? = null,
        param2: String? = null,
        audio_index: Int? = null,
        audio_id: String? = null,
        audio_name: String? = null
    ) {
        send(
            event,
            "source" to source,
            "index" to index,
            "position" to position,
            "item_position" to itemPosition,
            "book_position" to bookPosition,
            "item_name" to itemName,
            "book_item_name" to bookItemName,
            "book_name" to bookName,
            "item_id" to itemId,
            "book_item_id" to bookItemId,
            "book_id" to bookId,
            "list_id" to listId,
            "category" to category,
            "category_name" to categoryName,
            "action" to action,
            "keyword" to keyword,
            "value" to value,
            "param1" to param1,
            "param2" to param2,
            "audio_index" to audio_index,
            "audio_id" to audio_id,
            "audio_name" to audio_name
        )
    }

    /**
     * Short form with generic keys. item_id, position and value use the same key names as in
     * logEvent.
     */
    fun log(
        event: String,
        item: String? = null,
        subItem: String? = null,
        itemId: String? = null,
        position: Int? = null,
        id: String? = null,
        title: String? = null,
        value: String? = null
    ) {
        send(
            event,
            "item" to item,
            "sub_item" to subItem,
            "item_id" to itemId,
            "position" to position,
            "id" to id,
            "title" to title,
            "value" to value
        )
    }

    fun logScreenView(activity: Activity, screenName: String) {
        // Uses the activity as context, so it works without SApplication. SCREEN_CLASS is the
        // activity's simple class name, for example MainActivity.
        FirebaseAnalytics.getInstance(activity).logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            bundleOf(
                FirebaseAnalytics.Param.SCREEN_NAME to screenName,
                FirebaseAnalytics.Param.SCREEN_CLASS to activity.javaClass.simpleName
            )
        )
    }

    fun logInstallationSource(source: String?) {
        // A null source still sends an installation_source event, with no parameters, because send
        // skips nulls.
        send("installation_source", "source" to source)
    }

    // Installs from an installer other than the store, or from none.
    fun logInstallationFailure(source: String?) {
        send("installation_failure", "source" to source)
    }

    fun logPseudoId(pseudoId: String) {
        // The user property is set only once the application exists. The Crashlytics key below is
        // set either way.
        SApplication.instanceSafe?.let {
            FirebaseAnalytics.getInstance(it).setUserProperty("pseudo_id", pseudoId)
        }
        FirebaseCrashlytics.getInstance().setCustomKey("pseudo_id", pseudoId)
    }

    fun logException(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    private fun send(event: String, vararg params: Pair<String, Any?>) {
        // Before the application exists, the event is dropped without any error.
        val context = SApplication.instanceSafe ?: return
        val bundle = Bundle()
        for ((key, value) in params) {
            // Ints are stored as Long, so position 3 goes in as 3L. Null and every other type
            // match no branch, so no key is written for them.
            when (value) {
                is Int -> bundle.putLong(key, value.toLong())
                is String -> bundle.putString(key, value)
            }
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
    }
}
