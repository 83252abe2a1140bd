/*
 * Animates a view open from zero height. It measures the content first, then drives
 * layoutParams.height through a ValueAnimator, one frame at a time.
 */
package com.dravemex.book2.util

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import androidx.core.animation.doOnEnd

/**
 * Reveals a collapsed view by growing its height from 0 to its wrapped height.
 */
object ViewExpander {

    fun expand(view: View?, duration: Int) {
        view ?: return
        // Measuring at the parent's exact width makes wrapped text report its real height. If the
        // parent has no width yet, the width is unbounded, so a long line measures as a single
        // row.
        val parentWidth = (view.parent as? View)?.width ?: 0
        val widthSpec = if (parentWidth > 0) {
            View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
        } else {
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        }
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val targetHeight = view.measuredHeight

        // Height is set to 0 before the view is made VISIBLE, so it does not show at full size for
        // a frame.
        view.layoutParams.height = 0
        view.visibility = View.VISIBLE
        ValueAnimator.ofInt(0, targetHeight).apply {
            this.duration = duration.toLong()
            addUpdateListener {
                view.layoutParams.height = it.animatedValue as Int
                view.requestLayout()
            }
            // Back to wrap_content, so later content changes still resize the view.
            doOnEnd {
                view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view.requestLayout()
            }
        }.start()
    }
}
