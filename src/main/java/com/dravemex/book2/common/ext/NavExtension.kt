/*
 * Navigation helpers that fire an action only when the current destination defines it, so repeated
 * or stale taps do nothing instead of crashing. navigateFragmentSafely tries the fragment's own
 * controller before the activity's root host. navigateWithInterstitialAd shows an interstitial
 * first and navigates from its callback once the activity is resumed.
 */
package com.dravemex.book2.common.ext

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ads.InterstitialManager
import com.dravemex.book2.util.Analytics
import java.lang.ref.WeakReference

fun AppCompatActivity.navigateSafely(actionId: Int, args: Bundle?) {
    try {
        // Failures such as a missing root_nav_host are logged and sent to Analytics rather than
        // thrown.
        val currentNode = Navigation.findNavController(this, R.id.root_nav_host).currentDestination
        // navigate() throws when the current destination lacks this action, e.g. after a double
        // tap has already moved on, so the action is checked first.
        currentNode?.getAction(actionId)?.let {
            Navigation.findNavController(this, R.id.root_nav_host).navigate(actionId, args)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Analytics.logException(e)
    }
}

fun Fragment.navigateFragmentSafely(actionId: Int, args: Bundle? = null) {
    // A detached fragment has no activity, and requireActivity below would throw.
    if (activity == null) return
    // Unlike navigateSafely, nothing here catches exceptions, so lookup failures reach the caller.
    val currentNode = findNavController().currentDestination
    if(currentNode?.getAction(actionId) != null){
        findNavController().navigate(actionId,args)
    }else {
        // Fall back to the activity's root navigation host
        val destination = Navigation.findNavController(requireActivity(), R.id.root_nav_host).currentDestination?.getAction(actionId)
        if(destination != null){
            Navigation.findNavController(requireActivity(), R.id.root_nav_host).navigate(actionId,args)
        }
    }
}

fun Fragment.navigateWithInterstitialAd(actionId: Int, args: Bundle? = null) {
    if (activity == null) return
    // The ad callback may run after the screen is gone, so weak references keep it from holding
    // the activity and fragment alive.
    val activityWeakRef = WeakReference(requireActivity())
    val fragmentWeakRef = WeakReference(this)
    InterstitialManager.showAd(activityWeakRef) {
        val activity = activityWeakRef.get() ?: return@showAd
        // Navigation waits until the activity is resumed, so an ad closing while the screen is
        // paused does not navigate in the background.
        activity.lifecycleScope.launchWhenResumed {
            fragmentWeakRef.get()?.navigateFragmentSafely(actionId, args)
            // Once cleared, any repeated callback finds no fragment and does not navigate twice.
            fragmentWeakRef.clear()
        }
    }
}
