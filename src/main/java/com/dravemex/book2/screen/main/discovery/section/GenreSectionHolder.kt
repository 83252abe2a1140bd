/*
 * Shows a home section as a three-column grid of genres, with a title and an optional "more" link.
 * The factory inflates the shared grid section layout. The constructor attaches a lazily built
 * GenreAdapter and the more-click handler once, and bind replaces the genres, the title and the
 * link's visibility. A tap on "more" calls the listener with code 1 and the "more" action only,
 * without the section position or id.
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
import com.dravemex.book2.screen.main.discovery.adapter.GenreAdapter

class GenreSectionHolder(
    itemView: View, glide: ImageRequestManager,
    onItemClickListener: ItemClickListener,
) : RecyclerView.ViewHolder(itemView) {
    private val adapterLazy = lazy { GenreAdapter(glide, onItemClickListener) }

    private fun getAdapter() = adapterLazy.value

    init {
        itemView.findViewById<RecyclerView>(ResourceIds.recycler_view).apply {
            // Disabled so scroll gestures go to the outer list hosting this section instead of
            // being taken by the inner grid.
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(itemView.context, 3)
            adapter = this@GenreSectionHolder.getAdapter()
        }
        itemView.findViewById<LinearLayout>(ResourceIds.view_more)
            .setOnClickListener { onMoreClicked(onItemClickListener) }
    }

    /**
     * A null item, or a null or empty genre list, returns without touching the views. A recycled
     * holder then keeps showing the previous section's genres, title and link.
     */
    fun bind(item: HomeItem?) {
        if (item != null && !item.genres.isNullOrEmpty()) {
            getAdapter().submitGenres(item.genres!!)
            itemView.findViewById<TextView>(ResourceIds.section_title).text = item.title
            if (!item.actionMore.isNullOrBlank()) {
                itemView.findViewById<LinearLayout>(ResourceIds.view_more).makeVisible()
            } else {
                itemView.findViewById<LinearLayout>(ResourceIds.view_more).makeGone()
            }
        }
    }

    companion object FACTORY {
        /**
         * Kept in the companion and given the listener as an argument because the holder stores no
         * field for it. The other onItemClick parameters are left at their defaults.
         */
        private fun onMoreClicked(onItemClickListener: ItemClickListener) {
            onItemClickListener.onItemClick(1, item = actionMore)
        }

        fun create(
            parent: ViewGroup, glide: ImageRequestManager,
            onItemClickListener: ItemClickListener,
        ): GenreSectionHolder {
            return GenreSectionHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_grid_section, parent, false),
                glide, onItemClickListener
            )
        }

        private const val actionMore = "more"
    }
}
