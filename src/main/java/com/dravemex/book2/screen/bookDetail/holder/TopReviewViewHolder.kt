/*
 * Shows a book's top reviews as a nested, non-scrolling list inside the detail screen, with a
 * view-more button. The inner RecyclerView uses the RecycledViewPool passed in. Its adapter is
 * created lazily from the given image request manager. bindReviews hides the whole row when there
 * are no reviews; otherwise it attaches the adapter and layout manager once and submits the list.
 */
package com.dravemex.book2.screen.bookDetail.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Review
import com.dravemex.book2.screen.review.list.ReviewAdapter

class TopReviewViewHolder(
    parent: View,
    private val glide: ImageRequestManager,
    private val onItemClickListener: ItemClickListener,
    viewPool: RecyclerView.RecycledViewPool
) : RecyclerView.ViewHolder(parent) {
    companion object factory {
        fun create(
            parent: ViewGroup,
            glide: ImageRequestManager,
            onItemClickListener: ItemClickListener,
            viewPool: RecyclerView.RecycledViewPool
        ): TopReviewViewHolder {
            return TopReviewViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_book_detail_top_review, parent, false),
                glide,
                onItemClickListener,
                viewPool
            )
        }
    }

    /**
     * Created on first use, one per holder, and reused on every later bind.
     */
    private val reviewAdapter by lazy { ReviewAdapter(glide) }

    init {
        itemView.findViewById<RecyclerView>(ResourceIds.recycler_view_review).apply {
            // The outer list does the scrolling; the inner list only lays out its items.
            isNestedScrollingEnabled = false
            // A shared pool lets review item views be reused across every holder created with the
            // same pool.
            setRecycledViewPool(viewPool)
        }
        // A view-more tap is reported as typeTopReviews with the button's view id.
        itemView.findViewById<LinearLayout>(ResourceIds.view_more).setOnClickListener {
            onItemClickListener.onItemClick(DetailViewType.typeTopReviews, it.id)
        }
    }

    fun bindReviews(reviewList: List<Review>?) {
        // A null or empty list hides the entire item view instead of showing an empty inner list.
        if (reviewList == null || reviewList.isEmpty()) {
            itemView.makeGone()
            return
        }
        itemView.makeVisible()
        // The adapter and layout manager are assigned only when missing, so rebinding keeps the
        // inner list's existing setup.
        if (itemView.findViewById<RecyclerView>(ResourceIds.recycler_view_review).adapter != reviewAdapter) {
            itemView.findViewById<RecyclerView>(ResourceIds.recycler_view_review).adapter = reviewAdapter
        }
        if (itemView.findViewById<RecyclerView>(ResourceIds.recycler_view_review).layoutManager == null) {
            itemView.findViewById<RecyclerView>(ResourceIds.recycler_view_review).layoutManager =
                LinearLayoutManager(itemView.context)
        }
        reviewAdapter.submitList(reviewList, false, false)
        // The view-more button is shown on every non-empty bind, undoing any earlier hidden state.
        itemView.findViewById<LinearLayout>(ResourceIds.view_more).makeVisible()
    }
}
