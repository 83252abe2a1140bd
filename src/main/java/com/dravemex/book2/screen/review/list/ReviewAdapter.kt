/*
 * Puts review rows into a list that the base book adapter otherwise runs. Regular items get a
 * review view holder and review binding, and every other view type or item goes to the base class.
 */
package com.dravemex.book2.screen.review.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.booklist.BaseBookAdapter
import com.dravemex.book2.repository.model.Review

// showFooter is not passed on; the base adapter keeps its default
class ReviewAdapter(private val glide: ImageRequestManager, showFooter: Boolean? = false) :
    BaseBookAdapter(glide) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A position at or past the end of items gives null instead of throwing, so that row is
        // bound by the base adapter.
        val item = if (position < items.size) {
            items[position]
        } else null
        // A review holder given an item that is not a Review also falls through to the base
        // binding.
        if (holder is ReviewViewHolder && item != null && item is Review) {
            holder.bind(item)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 1000 is the view type of a regular list item
        return if (viewType == 1000) {
            ReviewViewHolder.create(parent, glide)
        } else {
            super.onCreateViewHolder(parent, viewType)
        }
    }
}
