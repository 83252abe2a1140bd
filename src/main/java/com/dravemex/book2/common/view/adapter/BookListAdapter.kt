/*
 * Adapts a list of Books and other items for a RecyclerView, drawing Book entries with
 * VerticalBookHolder and passing every other view type and holder to BaseBookAdapter.
 * getItemViewType picks the type, onCreateViewHolder builds a holder for it, and onBindViewHolder
 * fills it by holder class. List updates are diffed with BookDiffCallback.
 */
package com.dravemex.book2.common.view.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.view.holder.VerticalBookHolder
import com.dravemex.book2.booklist.BaseBookAdapter
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Book

class BookListAdapter(
    glideRequest: ImageRequestManager,
    private val itemClickListener: ItemClickListener
) : BaseBookAdapter(glideRequest, 2) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // The code 1000 must stay equal to the value getItemViewType returns for Book items,
            // or Books fall through to the base adapter.
            1000 -> VerticalBookHolder.create(parent, imageRequests, itemClickListener)
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatch is by holder class, not view type, so any VerticalBookHolder is bound as a Book
        // row.
        when (holder) {
            is VerticalBookHolder -> bindBook(holder, position)
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Checked first, so items[position] below is never read out of range.
            position >= items.size -> 1003
            items[position] is Book -> 1000
            else -> 1004
        }
    }

    private fun bindBook(holder: VerticalBookHolder, position: Int) {
        // The cast holds as long as a VerticalBookHolder is only created for positions whose item
        // is a Book.
        holder.bind(items[position] as Book)
    }

    override fun computeDiff(oldList: List<Any>, newList: List<Any>): DiffUtil.Callback =
        BookDiffCallback(oldList, newList)
}
