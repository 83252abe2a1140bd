/*
 * Renders the discovery home list, whose entries are either HomeItem sections or non-HomeItem ad
 * slots. It maps each section's viewType to a section holder and leaves ad slots and unmatched
 * types to BaseBookAdapter. Horizontal sections share one RecycledViewPool, and their inner scroll
 * position is saved when recycled and handed back on the next bind with the same key. List updates
 * are diffed with HomeDiffCallback.
 */
package com.dravemex.book2.screen.main.discovery.adapter

import android.os.Parcelable
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.booklist.BaseBookAdapter
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.screen.main.discovery.section.CarouselSectionHolder
import com.dravemex.book2.screen.main.discovery.section.GenreSectionHolder
import com.dravemex.book2.screen.main.discovery.section.GridSectionHolder
import com.dravemex.book2.screen.main.discovery.section.HomeSectionTopViewHolder
import com.dravemex.book2.screen.main.discovery.section.HorizontalSectionHolder
import com.dravemex.book2.screen.main.discovery.section.QuoteHolder
import com.dravemex.book2.screen.main.discovery.section.SectionHeaderHolder

class DiscoveryAdapter(
    private val glide: ImageRequestManager,
    private val onItemClickListener: ItemClickListener
) : BaseBookAdapter(glide, ADS_INTERVAL) {

    /**
     * Saved inner layout-manager states, keyed by scrollStateKey; a null value is stored when the
     * inner list had no layout manager.
     */
    private val scrollStates = mutableMapOf<String, Parcelable?>()

    /**
     * Created on first use and handed to each HorizontalSectionHolder this adapter creates.
     */
    val recycledViewPool by lazy {
        RecyclerView.RecycledViewPool()
    }

    /**
     * Example: an item hashing to 12345 at position 2 gives "12345_2". A saved state is found
     * again only when an equal-hashing item sits at the same position.
     */
    private fun scrollStateKey(position: Int) = "${items[position].hashCode()}_$position"

    override fun computeDiff(oldList: List<Any>, newList: List<Any>): DiffUtil.Callback = HomeDiffCallback(oldList, newList)

    override fun getItemViewType(position: Int): Int {
        // non-HomeItem entries are ad slots
        return (items[position] as? HomeItem)?.viewType ?: 1004
    }

    fun saveScrollState(holder: RecyclerView.ViewHolder, position: Int) {
        // layoutPosition can be RecyclerView.NO_POSITION (-1) or past the end after the list
        // shrinks, so out-of-range positions save nothing.
        if(position < 0 || position >= items.size) return

        val containerView = holder.itemView
        // Holders without an inner view with id list have no scroll state to save.
        val recyclerView = containerView.findViewById<RecyclerView>(R.id.list) ?: return
        val layoutManager = recyclerView.layoutManager
        val key = scrollStateKey(position)
        scrollStates[key] = layoutManager?.onSaveInstanceState()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val homeItem = items[position] as? HomeItem
            ?: return super.onBindViewHolder(holder, position)

        // SectionHeaderHolder has no case here, so header items reach the base adapter's bind
        // through the else branch.
        when (holder) {
            is QuoteHolder -> holder.bind(homeItem)
            is GenreSectionHolder -> holder.bind(homeItem)
            is GridSectionHolder -> holder.bind(homeItem)
            is HorizontalSectionHolder -> holder.bind(homeItem, scrollStates[scrollStateKey(position)])
            is CarouselSectionHolder -> holder.bind(homeItem)
            is HomeSectionTopViewHolder -> holder.bind(homeItem)
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 ->
                QuoteHolder.FACTORY.create(parent, onItemClickListener)
            1 ->
                GenreSectionHolder.FACTORY.create(parent, glide, onItemClickListener)
            100 ->
                GridSectionHolder.FACTORY.create(parent, glide, onItemClickListener)
            200 ->
                HorizontalSectionHolder.FACTORY.create(
                    parent, glide, onItemClickListener, recycledViewPool)
            300 ->
                CarouselSectionHolder.FACTORY.create(parent, glide, onItemClickListener)
            400 ->
                HomeSectionTopViewHolder.FACTORY.create(parent, glide, onItemClickListener)
            1005 ->
                SectionHeaderHolder.FACTORY.create(parent)
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Saves the inner scroll position, keyed by the position the holder last had, before the
        // holder is reused for another item.
        saveScrollState(holder, holder.layoutPosition)
        imageRequests.clear(holder.itemView)
    }

    companion object {
        private const val ADS_INTERVAL = 3
    }
}
