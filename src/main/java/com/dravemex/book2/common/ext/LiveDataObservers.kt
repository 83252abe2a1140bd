/*
 * Connects a LiveData stream of consumable command events to the UI-event handling of an activity
 * or fragment. Each extension registers an EventObserver under the given lifecycle owner, so
 * delivery follows that owner's lifecycle. It forwards whatever the observer hands over to
 * handleUiEvent or handleFragmentEvent.
 */
package com.dravemex.book2.common.ext

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.booklist.BaseFragment
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.dispatcher.command.EventObserver

fun LiveData<ConsumableEvent<Any?>>.observeActivityEvents(owner: LifecycleOwner, activity: Activity) {
    // Events are handled only when the activity is a BaseActivity. Otherwise they are dropped.
    this.observe(owner, EventObserver {
        (activity as? BaseActivity)?.handleUiEvent(it)
    })
}

fun LiveData<ConsumableEvent<Any?>>.observeFragmentEvents(owner: LifecycleOwner, fragment: Fragment) {
    // Events are handled only when the fragment is a BaseFragment, and then only while it has an
    // activity.
    this.observe(owner, EventObserver {
        (fragment as? BaseFragment)?.handleFragmentEvent(it)
    })
}
