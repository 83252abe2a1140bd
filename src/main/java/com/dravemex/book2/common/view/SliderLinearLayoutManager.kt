/*
 * A linear layout manager that can size its children to a fraction of its own width, uses a smooth
 * scroll faster than LinearSmoothScroller's default, and tracks a center position. On each change
 * to the items, it first sets the center to a third of the item count when autoCenter is on, then
 * lets the superclass handle the change, and then notifies the attach listener. The next layout
 * pass resets any positive center to NO_POSITION.
 */
package com.dravemex.book2.common.view

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSmoothScroller

class SliderLinearLayoutManager(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : LinearLayoutManager(context, attrs, defStyleAttr, defStyleRes) {

    private val scrollSpeed: Float = 5F
    private var attachListener: AttachListener? = null
    private var centerPosition = RecyclerView.NO_POSITION
    private var widthRatio = -1F
    private var autoCenter = true

    override fun checkLayoutParams(lp: RecyclerView.LayoutParams?): Boolean {
        // Runs only when widthRatio is positive, and the width is truncated to whole pixels, so
        // 0.85 of 1001 gives 850.
        if (widthRatio > 0 && null != lp) {//截断为整，防止缝隙
            lp.width = computeItemWidth().toInt()
        }
        return super.checkLayoutParams(lp)
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
        // A null recyclerView throws a NullPointerException here.
        val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(recyclerView!!.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // The value is milliseconds per pixel; 5 against the default 25 makes the scroll
                // five times faster, for example 5/480 ≈ 0.0104 ms per pixel at 480 dpi.
                return scrollSpeed / displayMetrics.densityDpi
            }
        }
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    /**
     * A ratio at or below zero means the full width; with 0.8 and 1000 this gives 800.
     */
    fun computeItemWidth(): Float {
        return if (widthRatio <= 0F)
            width.toFloat() else width * widthRatio
    }

    override fun onItemsChanged(recyclerView: RecyclerView) {
        val adapter = recyclerView.adapter
        val itemCount = if (null == adapter) 0 else adapter.itemCount

        if (autoCenter) {
            // Integer division: 7 items give 2, and 0 to 2 items give 0.
            centerPosition = itemCount / 3
        }

        super.onItemsChanged(recyclerView)
        attachListener?.onAttached(recyclerView)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Only a positive center is cleared, so 0 and NO_POSITION survive; a center set by
        // onItemsChanged therefore lasts only until the next layout pass.
        if (centerPosition > 0) centerPosition = RecyclerView.NO_POSITION
        super.onLayoutChildren(recycler, state)
    }

    /**
     * These three overrides only delegate to the superclass and add no behaviour of their own.
     */
    override fun onLayoutCompleted(state: RecyclerView.State) {
        super.onLayoutCompleted(state)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        super.onRestoreInstanceState(state)
    }

    override fun onRequestChildFocus(parent: RecyclerView, state: RecyclerView.State, child: View, focused: View?): Boolean {
        return super.onRequestChildFocus(parent, state, child, focused)
    }
}
