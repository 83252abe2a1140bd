/*
 * Tells DiffUtil how two snapshots of a mixed list relate, where entries may be Book, Int or other
 * objects. areItemsTheSame decides identity, by id for Books and by equals otherwise. DiffUtil
 * asks areContentsTheSame only for pairs it already judged the same item, so that method decides
 * whether a matched row is redrawn.
 */
package com.dravemex.book2.common.view.adapter

import androidx.recyclerview.widget.DiffUtil
import com.dravemex.book2.repository.model.Book

class BookDiffCallback(
    private val oldList: List<Any>,
    private val newList: List<Any>
) : DiffUtil.Callback() {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Example: an old Book with id 7 titled A and a new Book with id 7 titled B are the same
        // item, so the row is updated in place rather than removed and inserted.
        return oldList[oldItemPosition].let { old ->
            newList[newItemPosition].let { new ->
                when {
                    old is Book && new is Book -> old.id == new.id
                    else -> old == new
                }
            }
        }
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Contents at different positions are reported as changed.
        if (oldItemPosition != newItemPosition) return false
        return oldList[oldItemPosition].let { old ->
            newList[newItemPosition].let { new ->
                when {
                    old is Int && new is Int -> {
                        old == new
                    }
                    // Reached only when neither side is an Int; an Int paired with a non-Int falls
                    // to the outer else and counts as changed.
                    old !is Int && new !is Int -> {
                        when {
                            // Two Books match by what their rows show; two items that are neither
                            // Int nor Book always count as unchanged.
                            old is Book && new is Book -> old.title == new.title && old.author == new.author &&
                                    old.image == new.image && old.rating == new.rating
                            old !is Book && new !is Book -> true
                            else -> {
                                // A Book paired with an item that is neither Int nor Book is
                                // reported as changed.
                                false
                            }
                        }
                    }
                    else -> false
                }
            }
        }
    }
}
