/*
 * Wraps a weakly held activity and an intent as a function of a request code that launches the
 * intent while the activity still exists.
 */
package com.dravemex.book2.common.ext

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference

class StartActivityAction(
    private val activityRef: WeakReference<FragmentActivity>,
    private val intent: Intent
) : (Int) -> Unit {
    fun start(@Suppress("UNUSED_PARAMETER") requestCode: Int) {
        // Does nothing once the activity is collected; the request code is ignored, so no result
        // is returned.
        activityRef.get()?.let { ref ->
            ref.startActivity(intent)
        }
    }

    override fun invoke(requestCode: Int) {
        start(requestCode)
    }

}
