/*
 * Observer that runs the callback only on the first consume of each event; null and
 * already-consumed events are ignored.
 */
package com.dravemex.book2.dispatcher.command

import androidx.lifecycle.Observer

class EventObserver<T>(
    private val onEventUnhandledContent: (value: BaseCommandEvent<T>) -> Unit
) : Observer<BaseCommandEvent<T>?> {

    override fun onChanged(event: BaseCommandEvent<T>?) {
        event?.consume()?.apply {
            onEventUnhandledContent(this)
        }
    }

}
