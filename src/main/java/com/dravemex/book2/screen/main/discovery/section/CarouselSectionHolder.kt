/*
 * Shows one home section as a horizontal carousel of books that snaps page by page, with a title
 * and an optional "more" link. The factory inflates the grid section layout. The constructor then
 * sets up the snap helper, layout manager, adapter and more-click handler once per holder. Each
 * bind pushes the item's books into the lazily built adapter, records the item id and shows or
 * hides the link based on actionMore. A later tap on "more" reports that recorded id with the same
 * code 300 that was given to the adapter.
 */
package com.dravemex.book2.screen.main.discovery.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import androidx.recyclerview.widget.PagerSnapHelper
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.view.GridCarouselLayoutManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.screen.main.discovery.adapter.BookAdapter

class CarouselSectionHolder(
    parent: View, private val glide: ImageRequestManager,
    private val clickListener: ItemClickListener,

    ) : RecyclerView.ViewHolder(parent) {
    /**
     * Null until the first bind. Only onMoreClicked reads it, so a tap on "more" reports the
     * section currently shown.
     */
    private var lastItemId: String? = null
    private val adapterLazy = lazy { BookAdapter(glide, clickListener, 300) }

    private fun getAdapter() = adapterLazy.value

    init {
        // Registered once here rather than in bind, so rebinding a recycled holder never stacks
        // extra listeners.
        itemView.findViewById<LinearLayout>(ResourceIds.view_more).setOnClickListener { onMoreClicked() }

        val carouselSnapHelper: SnapHelper = PagerSnapHelper()
        val recycler = itemView.findViewById<RecyclerView>(ResourceIds.recycler_view)
        // PagerSnapHelper makes a fling settle on a single item instead of stopping between items.
        carouselSnapHelper.attachToRecyclerView(recycler)
        recycler
            .apply {
                setHasFixedSize(true)
                layoutManager = GridCarouselLayoutManager(
                    itemView.context, 3,
                    RecyclerView.HORIZONTAL, false
                )
                adapter = getAdapter()
            }
    }

    fun bind(item: HomeItem) {
        val recycler = itemView.findViewById<RecyclerView>(ResourceIds.recycler_view)
        // Reattaches the adapter if the recycler holds a different one or none, so submitBooks
        // below always feeds the list on screen.
        if (recycler.adapter != getAdapter()) {
            recycler.adapter = getAdapter()
        }
        getAdapter().submitBooks(item.books, item.itemId)
        itemView.findViewById<TextView>(ResourceIds.section_title).text = item.title
        lastItemId = item.itemId
        // A null, empty or whitespace-only actionMore hides the "more" link.
        if (!item.actionMore.isNullOrBlank()) {
            itemView.findViewById<LinearLayout>(ResourceIds.view_more).makeVisible()
        } else {
            itemView.findViewById<LinearLayout>(ResourceIds.view_more).makeGone()
        }
    }

    private fun onMoreClicked() {
        // layoutPosition is RecyclerView.NO_POSITION (-1) if the holder is not laid out when the
        // tap happens.
        clickListener.onItemClick(300, layoutPosition, actionMore, lastItemId)
    }

    companion object FACTORY {
        private const val actionMore = "more"

        fun create(
            parent: ViewGroup, glide: ImageRequestManager,
            onItemClickListener: ItemClickListener,
        ): CarouselSectionHolder {
            return CarouselSectionHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_grid_section, parent, false),
                glide, onItemClickListener
            )
        }
    }
}
