package com.dravemex.book2.common.view

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.i_2

class SliderLinearLayoutManager(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : LinearLayoutManager(context, attrs, defStyleAttr, defStyleRes) {

    private val scrollSpeed: Float = 5F
    private var attachListener: AttachListener? = null
    private var centerPosition = RecyclerView.NO_POSITION
    private var widthRatio = -1F
    private var autoCenter = true

    override fun m(lp: RecyclerView.q?): Boolean {
        // Truncate to a whole pixel to avoid gaps between items.
        if (widthRatio > 0 && null != lp) {//截断为整，防止缝隙
            lp.width = computeItemWidth().toInt()
        }
        return super.m(lp)
    }

    /**
     * Throws if recyclerView is null.
     */
    override fun I1(recyclerView: RecyclerView?, state: RecyclerView.b0?, position: Int) {
        val smoothScroller: RecyclerView.a0 = object : i_2(recyclerView!!.context) {
            override fun v(displayMetrics: DisplayMetrics): Float {
                // With densityDpi 440 this returns 5 / 440, about 0.0114.
                return scrollSpeed / displayMetrics.densityDpi
            }
        }
        smoothScroller.p(position)
        J1(smoothScroller)
    }

    /**
     * A ratio at or below zero means full o0(); with 0.8 and 1000 this gives 800.
     */
    fun computeItemWidth(): Float {
        return if (widthRatio <= 0F)
            o0().toFloat() else o0() * widthRatio
    }

    override fun S0(recyclerView: RecyclerView) {
        val adapter = recyclerView.adapter
        val itemCount = if (null == adapter) 0 else adapter.itemCount

        if (autoCenter) {
            // Integer division: 30 items gives 10; fewer than 3 items or no adapter gives 0.
            centerPosition = itemCount / 3
        }

        // centerPosition is set before super runs, and the listener is told afterwards.
        super.S0(recyclerView)
        attachListener?.onAttached(recyclerView)
    }

    override fun X0(recycler: RecyclerView.w, state: RecyclerView.b0) {
        // Any positive centerPosition is cleared before layout; 0 is left as is.
        if (centerPosition > 0) centerPosition = RecyclerView.NO_POSITION
        super.X0(recycler, state)
    }

    override fun Y0(state: RecyclerView.b0) {
        super.Y0(state)
    }

    override fun c1(state: Parcelable) {
        super.c1(state)
    }

    override fun b1(parent: RecyclerView, state: RecyclerView.b0, child: View, focused: View?): Boolean {
        return super.b1(parent, state, child, focused)
    }
}
