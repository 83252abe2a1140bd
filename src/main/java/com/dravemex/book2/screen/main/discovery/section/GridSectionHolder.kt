/*
 * Shows a home section as a two-column grid of books, with a title and an optional "more" link.
 * The constructor sets the layout manager and the more-click handler. The BookAdapter, built
 * lazily with code 100, is attached only on the first bind. Each bind submits the item's books
 * with its id, sets the title and the link's visibility, and stores the id. A later tap on "more"
 * sends that id back with code 100 and the holder's position.
 */
package com.dravemex.book2.screen.main.discovery.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.screen.main.discovery.adapter.BookAdapter

class GridSectionHolder(
    parent: View, private val glide: ImageRequestManager,
    private val clickListener: ItemClickListener,

    ) : RecyclerView.ViewHolder(parent) {
    private var lastItemId: String? = null
    private val adapterLazy = lazy { BookAdapter(glide, clickListener, 100) }
    private fun getAdapter() = adapterLazy.value

    init {
        // One listener per holder. onMoreClicked reads lastItemId when the tap happens, so it
        // reflects the latest bind.
        itemView.findViewById<LinearLayout>(ResourceIds.view_more).setOnClickListener { onMoreClicked() }

        itemView.findViewById<RecyclerView>(ResourceIds.recycler_view)
            .apply {
                isNestedScrollingEnabled = false
                setHasFixedSize(true)
                // No adapter is set here, so the grid stays empty until bind attaches one.
                layoutManager = GridLayoutManager(itemView.context, 2)
            }
    }

    fun bind(item: HomeItem) {
        val recycler = itemView.findViewById<RecyclerView>(ResourceIds.recycler_view)
        // On the first bind the recycler has no adapter, so this branch attaches it. Later binds
        // skip it unless another adapter was set in between.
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
    }

    private fun onMoreClicked() {
        // lastItemId is still null if "more" is tapped before any bind.
        clickListener.onItemClick(100, layoutPosition, actionMore, lastItemId)
    }

    companion object FACTORY {
        private const val actionMore = "more"

        fun create(
            parent: ViewGroup, glide: ImageRequestManager,
            onItemClickListener: ItemClickListener,
        ): GridSectionHolder {
            return GridSectionHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_grid_section, parent, false),
                glide, onItemClickListener
            )
        }
    }
}
