/*
 * Compares two home lists for DiffUtil by position only: entries match only at the same index, so
 * moves are never detected. Int entries match when equal, two HomeItems at one index always match,
 * and ad slots are always reported as changed, while other contents are compared with equals.
 */
package com.dravemex.book2.screen.main.discovery.adapter

import androidx.recyclerview.widget.DiffUtil
import com.dravemex.book2.repository.model.HomeItem

class HomeDiffCallback(
    private val oldList: List<Any>,
    private val newList: List<Any>
) : DiffUtil.Callback() {

    override fun getNewListSize() = newList.size
    override fun getOldListSize() = oldList.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldItemPosition != newItemPosition) return true

        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // 1004: ad slot
        if (
            newItem == 1004
            && oldItem == newItem
        ) {
            // Two 1004 slots at the same index count as changed, so DiffUtil rebinds ad rows on
            // every update.
            return false
        }
        return if(oldItem is HomeItem && newItem is HomeItem) {
            oldItem == newItem
        } else {
            oldItem == newItem
        }
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldItemPosition != newItemPosition) return false

        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]
        return if (oldItem is Int && newItem is Int) {
            oldItem == newItem
        } else if (oldItem !is Int && newItem !is Int) {
            if (oldItem is HomeItem && newItem is HomeItem) {
                true
            } else oldItem !is HomeItem && newItem !is HomeItem
        } else false
    }
}
