/*
 * View and window helpers plus a pagination hook for RecyclerView lists. addPaginationListener
 * watches scrolling and reports each vertical delta to an optional listener. It asks a
 * PaginationCallback for the next page once the last loaded item is completely visible. The
 * visibility helpers write the property only when it changes.
 */
package com.dravemex.book2.common.ext

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.listener.ScrollDeltaListener
import com.dravemex.book2.listener.PaginationCallback

fun Activity.getScreenWidth(): Int {
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    // The width is in pixels, not dp; getAdBannerSize divides the same kind of width by density.
    return displayMetrics.widthPixels
}

fun View.makeInvisible() {
    if (visibility != View.INVISIBLE)
        visibility = View.INVISIBLE
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The view's windowToken picks the window whose keyboard is hidden, and a detached view has
    // none.
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * A null view counts as not visible, and INVISIBLE and GONE also give false.
 */
val View?.isVisible get() = this?.let { it.visibility == View.VISIBLE } ?: false

fun Activity.setTransparentStatusBar() {
    // statusBarColor exists only from Lollipop, so older versions rely on the translucent flag
    // instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)

    // These flags let content lay out beneath the status bar.
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // FLAG_TRANSLUCENT_STATUS overrides statusBarColor, so it is cleared before the bar is
        // made transparent.
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
        window.statusBarColor = Color.TRANSPARENT
    }
}

fun RecyclerView.addPaginationListener(
    callback: PaginationCallback,
    scrollDeltaListener: ScrollDeltaListener? = null
): RecyclerView.OnScrollListener {
    val listener = object : RecyclerView.OnScrollListener(){
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // With no layout manager yet, there are no positions to check.
            if(recyclerView.layoutManager == null) return
            // Receives every vertical scroll delta, even when no more pages can load.
            scrollDeltaListener?.onScrollDelta(dy)
            if(!callback.canLoadMore) return
            // Precondition: the layout manager is a LinearLayoutManager or a subclass, or this
            // cast throws.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // Trigger the callback when the scroll position reaches the end of the list
            if(layoutManager.findLastCompletelyVisibleItemPosition() >= callback.loadedCount - 1){
                callback.loadMore()
            }
        }
    }
    addOnScrollListener(listener)
    // Returned so the caller can later detach it with removeOnScrollListener.
    return listener
}

fun View.makeGone() {
    if (visibility != View.GONE)
        visibility = View.GONE
}

fun View.makeVisible() {
    if (visibility != View.VISIBLE)
        visibility = View.VISIBLE
}
