/*
 * Shows genres in a RecyclerView and, in selection mode, lets a tap toggle each genre's selected
 * flag. One click handler is created on first use and passed to every view holder, which reports
 * the tapped position back to it. The handler checks isClickable, flips the selection and redraws
 * that row when isSelectionMode is set, then forwards the position to onItemClick. setItems copies
 * the given list into the adapter's own list and redraws all rows.
 */
package com.dravemex.book2.screen.genre.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.repository.model.Genre

class GenreAdapter(private val glide: ImageRequestManager) : RecyclerView.Adapter<GenreViewHolder>() {
    /**
     * Holds the same Genre objects the caller passed in, so a selection toggle here changes the
     * caller's list too.
     */
    private val items: MutableList<Genre> = ArrayList()
    /**
     * One instance is shared by every view holder the adapter creates.
     */
    private val clickListener by lazy {
        GenreClickHandler()
    }
    var isSelectionMode: Boolean = true
    var onItemClick: ((position: Int) -> Unit)? = null
    /**
     * When false, taps do nothing at all: no toggle and no onItemClick.
     */
    var isClickable = true

    fun setItems(_items: List<Genre>) {
        // Outside selection mode, the list already shown is not reloaded
        if (items == _items && !isSelectionMode) {
            return
        }
        items.clear()
        items.addAll(_items)
        // Redraws every row, since the old and new lists are not compared item by item.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        return GenreViewHolder.create(parent, glide, clickListener)
    }

    override fun getItemCount(): Int = items.size

    inner class GenreClickHandler : (Int) -> Unit {
        override fun invoke(position: Int) {
            onClick(position)
        }

        private fun onClick(position: Int) {
            if (!isClickable) {
                return
            }
            if (isSelectionMode) {
                // For example, tapping position 2 while it is unselected sets it selected and
                // rebinds only row 2, so its check mark appears.
                items[position].selected = !items[position].selected
                notifyItemChanged(position)
            }
            onItemClick?.invoke(position)
        }
    }
}
