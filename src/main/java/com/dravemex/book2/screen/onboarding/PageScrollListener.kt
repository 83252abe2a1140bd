/*
 * Moves the onboarding page indicator as the carousel scrolls. While the carousel moves,
 * onScrolled adds each dx to the activity's pageOffset and turns that offset into a fraction of a
 * page for the indicator. Once scrolling stops, the selection snaps to the fully visible page.
 */
package com.dravemex.book2.screen.onboarding

import androidx.recyclerview.widget.RecyclerView
import com.rd.PageIndicatorView
import com.dravemex.book2.ResourceIds
import kotlin.math.absoluteValue

class PageScrollListener(private val activity: OnBoardingActivity) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            activity.findViewById<PageIndicatorView>(ResourceIds.page_indicator_view)
                .setSelected(activity.layoutManager.findFirstCompletelyVisibleItemPosition())
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Adds this step's scroll to the offset kept on the activity.
        activity.pageOffset += dx
        // Forward means an offset of zero or more, so the target page is the last visible item
        // when moving forward and the first visible item when moving back.
        val forward = activity.pageOffset >= 0

        val position = if (forward) {
            activity.layoutManager.findLastVisibleItemPosition()
        } else {
            activity.layoutManager.findFirstVisibleItemPosition()
        }

        // For example, with a 1080-pixel page and an offset of 540, the ratio is 0.5, halfway to
        // the next page.
        val ratio = activity.pageOffset.div(activity.pageWidth).absoluteValue

        activity.findViewById<PageIndicatorView>(ResourceIds.page_indicator_view).setProgress(position, ratio)

        // Keep the accumulated offset within one page width
        val offset = activity.pageOffset
        val width = activity.pageWidth
        // When the offset reaches a full page, for example 1080 at width 1080, it is wrapped back
        // by one width to 0, so the next page's ratio starts over.
        if (offset.absoluteValue >= width) {
            if (forward) activity.pageOffset -= width else activity.pageOffset += width
        }
    }
}
