package com.dravemex.book2.common.view

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GridCarouselLayoutManager(context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) : GridLayoutManager(context, spanCount, orientation, reverseLayout) {
    override fun m(lp: RecyclerView.q?): Boolean {
        // Width becomes 90% of o0(), truncated; 1080 gives 972.
        lp?.width = (o0() * 0.9).toInt()
        return super.m(lp)
    }
}
