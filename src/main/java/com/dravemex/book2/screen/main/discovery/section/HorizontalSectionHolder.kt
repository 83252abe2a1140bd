/*
 * Shows a home section as a horizontally scrolling row of books, with a title and an optional
 * "more" link, and restores the row's scroll position on each bind. The caller supplies a
 * RecycledViewPool that the inner list shares, plus a saved layout manager state on each bind.
 * bind attaches the lazily built BookAdapter (code 200) if needed, submits the books, updates the
 * title and link, then restores the scroll state. A tap on "more" sends code 200, the holder's
 * position and the last bound id.
 */
package com.dravemex.book2.screen.main.discovery.section

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.screen.main.discovery.adapter.BookAdapter

class HorizontalSectionHolder(
    parent: View, private val glide: ImageRequestManager,
    private val clickListener: ItemClickListener,

    viewPool: RecyclerView.RecycledViewPool,
) : RecyclerView.ViewHolder(parent) {
    private var lastItemId: String? = null
    private val adapterLazy =
        lazy { BookAdapter(glide, clickListener, 200) }

    private fun getAdapter() = adapterLazy.value

    init {
        itemView.findViewById<LinearLayout>(ResourceIds.view_more).setOnClickListener { onMoreClicked() }

        itemView.findViewById<RecyclerView>(ResourceIds.recycler_view)
            .apply {
                layoutManager =
                    LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
                // Sharing one pool lets other rows using the same pool reuse item views recycled
                // by this row, instead of inflating new ones.
                setRecycledViewPool(viewPool)
                setHasFixedSize(true)
            }
    }

    /**
     * recyclerPosition is passed unchanged to the layout manager's onRestoreInstanceState once the
     * list has been filled.
     */
    fun bind(item: HomeItem, recyclerPosition: Parcelable?) {
        val recycler = itemView.findViewById<RecyclerView>(ResourceIds.recycler_view)
        if (recycler.adapter != getAdapter()) {
            recycler.adapter = getAdapter()
        }
        getAdapter().submitBooks(item.books, item.itemId)
        itemView.findViewById<TextView>(ResourceIds.section_title).text = item.title
        lastItemId = item.itemId
        if (!item.actionMore.isNullOrBlank()) {
            itemView.findViewById<LinearLayout>(ResourceIds.view_more).makeVisible()
        } else {
            itemView.findViewById<LinearLayout>(ResourceIds.view_more).makeGone()
        }
        // Restore the saved scroll state of the inner list
        val layoutManager = recycler.layoutManager
        // Runs after the books are submitted, so the restored position applies when the row next
        // lays out with the new list. If layoutManager is null, nothing is restored.
        layoutManager?.onRestoreInstanceState(recyclerPosition)
    }


    private fun onMoreClicked() {
        clickListener.onItemClick(200, layoutPosition, actionMore, lastItemId)
    }

    companion object FACTORY {
        private const val actionMore = "more"

        fun create(
            parent: ViewGroup, glide: ImageRequestManager,
            onItemClickListener: ItemClickListener,
            viewPool: RecyclerView.RecycledViewPool,
        ): HorizontalSectionHolder {
            return HorizontalSectionHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_grid_section, parent, false),
                glide, onItemClickListener, viewPool
            )
        }
    }
}
