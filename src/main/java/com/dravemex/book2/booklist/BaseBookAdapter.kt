/*
 * Base RecyclerView adapter whose item list mixes book entries with integer markers: 1004 becomes
 * a native ad row, any position past the list becomes the 1003 loading footer, and every other
 * entry is type 1000. submitList replaces the contents in one of two ways. It either redraws
 * everything, or, when a subclass's computeDiff supplies a DiffUtil callback, it diffs the old
 * items against the new list and forwards the result through updateCallback. showFooter is changed
 * together with items so that getItemCount matches what was notified.
 */
package com.dravemex.book2.booklist

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ads.NativeAdManager
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.view.LoadMoreViewHolder
import com.dravemex.book2.common.view.ads.AdmobNativeAdViewHolder
import com.dravemex.book2.util.AppLogger

abstract class BaseBookAdapter(
    val imageRequests: ImageRequestManager,
    private val layoutMode: Int = -1
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds books and integer markers side by side; getItemViewType reads the 1004 marker straight
     * from this list.
     */
    val items = mutableListOf<Any>()
    protected var showFooter = false

    /**
     * Lazy, so a single callback instance is reused; it only relays DiffUtil changes to the
     * adapter's notify methods and logs each one.
     */
    protected val updateCallback by lazy {
        object : ListUpdateCallback {
            override fun onRemoved(position: Int, count: Int) {
                AppLogger.LOGGER.debug("--> onRemoved: $position | $count")
                // A count of 1 uses the single-item notify and larger counts use the range form;
                // the same split applies to changes and inserts.
                if (count > 1) {
                    notifyItemRangeRemoved(position, count)
                } else {
                    notifyItemRemoved(position)
                }
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                AppLogger.LOGGER.debug("--> onMoved: $fromPosition | $toPosition")
                notifyItemMoved(fromPosition, toPosition)
            }

            override fun onChanged(position: Int, count: Int, payload: Any?) {
                AppLogger.LOGGER.debug("--> onChanged: $position | $count")
                if (count > 1) {
                    notifyItemRangeChanged(position, count)
                } else {
                    notifyItemChanged(position)
                }
            }

            override fun onInserted(position: Int, count: Int) {
                AppLogger.LOGGER.debug("--> onInserted: $position | $count")
                if (count > 1) {
                    notifyItemRangeInserted(position, count)
                } else {
                    notifyItemInserted(position)
                }
            }
        }
    }

    /**
     * For example, 10 books with the footer on gives 11; if the list already ends with the 1003
     * marker, no extra row is added.
     */
    override fun getItemCount(): Int {
        // 1003 is the loading footer view type
        return (if (showFooter && items.last() != 1003) 1 else 0) + items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Positions at or beyond items.size exist only through the extra footer row counted in
        // getItemCount.
        if (position >= items.size) {
            return 1003
        }
        // 1004 marks a native ad slot, 1000 a book row
        return when (items[position]) {
            1004 -> 1004
            else -> 1000
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Only ad holders are bound here, each taking a fresh ad from NativeAdManager, or null
        // when getInstance returns none.
        when (viewHolder) {
            is AdmobNativeAdViewHolder -> bindAdHolder(viewHolder, position)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // layoutMode 2 picks the book-list ad layout; any other value, including the default
            // -1, picks the native banner layout.
            1004 -> AdmobNativeAdViewHolder.create(viewGroup, if (layoutMode == 2) R.layout.view_holder_native_ad_book_list else R.layout.view_holder_native_ad_native_banner)
            else -> LoadMoreViewHolder.create(viewGroup)
        }
    }

    /**
     * Returning null sends submitList down the full-redraw path; subclasses return a callback to
     * get item-level animations.
     */
    open fun computeDiff(
        oldList: List<Any>,
        newList: List<Any>
    ): DiffUtil.Callback? {
        return null
    }

    protected fun bindAdHolder(holder: AdmobNativeAdViewHolder, position: Int) {
        holder.bind(NativeAdManager.getInstance()?.pollNativeAd())
    }

    open fun submitList(list: List<Any>?, animate: Boolean, showFooter: Boolean) {
        // Null or empty input only triggers a redraw; items and showFooter keep their previous
        // values.
        if (list.isNullOrEmpty()) {
            notifyDataSetChanged()
            return
        }
        // Uses the old footer flag, so the old list handed to the diff includes the footer row as
        // a 1003 entry.
        if (this.showFooter && items.last() != 1003) {
            items.add(1003)
        }
        val diffCallback = computeDiff(this.items, list)
        if (diffCallback == null) {
            this.showFooter = showFooter
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
            return
        }
        // The diff must run before items is cleared, because computeDiff received this same list
        // as oldList; dispatch comes after items and showFooter are updated so the notify calls
        // see the new count.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        items.clear()
        items.addAll(list)
        this.showFooter = showFooter
        diffResult.dispatchUpdatesTo(updateCallback)
    }
}
