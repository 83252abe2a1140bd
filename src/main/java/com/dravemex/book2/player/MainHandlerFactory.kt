/*
 * Supplies a Handler bound to the main looper, for lazy delegates.
 */
package com.dravemex.book2.player

import android.os.Handler
import android.os.Looper

object MainHandlerFactory: () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }

}
