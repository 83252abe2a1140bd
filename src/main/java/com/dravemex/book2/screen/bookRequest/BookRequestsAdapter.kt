/*
 * Adapts the shared book adapter to book requests. Rows of view type 1000 become request holders
 * bound with a BookRequestModel. Every other view type, and every position past the items, goes to
 * the base adapter.
 */
package com.dravemex.book2.screen.bookRequest

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.booklist.BaseBookAdapter
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.BookRequestModel

class BookRequestsAdapter(
    glideRequest: ImageRequestManager,
    private val onItemClickListener: ItemClickListener
) : BaseBookAdapter(glideRequest) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A position at or beyond items.size, for example position 5 with five items, yields null
        // and falls through to super.
        val item = if (position < items.size) items[position] else null
        when {
            // Both checks must pass; a request holder given a non-request item is bound by the
            // base adapter.
            holder is BookRequestViewHolder && item is BookRequestModel -> {
                holder.bind(item)
            }
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // View type of a book request row
            1000 -> {
                // Each request holder gets the click listener that was passed to this adapter.
                BookRequestViewHolder.create(parent, imageRequests, onItemClickListener)
            }
            else -> {
                super.onCreateViewHolder(parent, viewType)
            }
        }
    }
}
