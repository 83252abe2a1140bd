/*
 * A grid layout manager that overwrites every child's width with 90% of its own width whenever
 * layout params are checked.
 */
package com.dravemex.book2.common.view

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GridCarouselLayoutManager(context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) : GridLayoutManager(context, spanCount, orientation, reverseLayout) {
    override fun checkLayoutParams(lp: RecyclerView.LayoutParams?): Boolean {
        // Width becomes 90% of width, truncated; 1080 gives 972.
        lp?.width = (width * 0.9).toInt()
        // Any width set in item layouts is replaced here, and while the manager's width is still 0
        // every child is given a width of 0.
        return super.checkLayoutParams(lp)
    }
}
