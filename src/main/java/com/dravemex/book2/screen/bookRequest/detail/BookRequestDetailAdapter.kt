/*
 * Shows a book request's detail list. Position 0 is a header bound from a separately held request.
 * It is followed by the entries in the base adapter's items list, with a placeholder when there
 * are fewer than two items. submitList matches incoming comments against the current ones by id to
 * find a single new comment. That one change is animated as an insert; any other change redraws
 * the whole list. updateRequest stores the header model and rebinds only row 0.
 */
package com.dravemex.book2.screen.bookRequest.detail

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.booklist.BaseBookAdapter
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.BookRequestModel
import com.dravemex.book2.repository.model.CommentModel

class BookRequestDetailAdapter internal constructor(
    glideRequest: ImageRequestManager,
    private val onItemClickListener: ItemClickListener
) : BaseBookAdapter(glideRequest) {

    /**
     * The header's model is kept outside items. It stays null until updateRequest, and while null
     * the header binds nothing.
     */
    private var request: BookRequestModel? = null

    override fun submitList(
        list: List<Any>?,
        refresh: Boolean,
        showFooter: Boolean
    ) {
        // The old footer flag is captured before it is overwritten, so a footer change can force a
        // full refresh below.
        val hadFooter = this.showFooter
        this.showFooter = showFooter
        // The item count before clearing, used to check that exactly one element was added.
        val curLen = items.size
        // position of the only new comment in the list; -1 if none, -2 if more than one
        var newCommentIndex = -1
        val noNewComment = -1
        val severalNewComments = -2
        // Tracks the index within list, because forEach gives no index; it starts at -1 and is
        // incremented first.
        var foreachCounter = -1
        // For each incoming element, the current items are scanned for a comment with the same id.
        // An incoming comment with no match counts as new. With old [A,B] and new [A,B,C], C at
        // index 2 sets newCommentIndex to 2. With new [A,C,D], the second unmatched comment turns
        // it into -2.
        list?.forEach { newElement ->
            foreachCounter++

            var oldIndex = -1
            items.forEachIndexed { index, oldElement ->
                if (oldElement is CommentModel && newElement is CommentModel) {
                    if (oldElement.id == newElement.id) {
                        oldIndex = index
                    }
                }
            }
            // Elements that are not CommentModel never count as new, matched or not.
            if (!(oldIndex >= 0
                        || list[foreachCounter] !is CommentModel)
            ) {
                newCommentIndex = if (newCommentIndex == noNewComment) {
                    foreachCounter
                } else {
                    severalNewComments
                }
            }
        }
        items.clear()

        // Refresh replaces everything; a null or empty list leaves items empty and redraws the
        // list.
        if (refresh) {
            if (list?.isEmpty() == false) {
                items.addAll(list)
            }
            notifyDataSetChanged()
        } else {
            if (list.isNullOrEmpty()) {
                if (items.isEmpty()) {
                    notifyDataSetChanged()
                } else {
                    notifyItemChanged(items.size - 1)
                }
            } else {
                items.addAll(list)
                // One new comment and nothing else changed is animated as an insert; any other
                // change rebinds every row, so the RecyclerView's count matches the items.
                if (newCommentIndex >= 0 && items.size == curLen + 1 && showFooter == hadFooter) {
                    notifyItemInserted(newCommentIndex)
                } else {
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Position 0 is always the header. A position past the last item, while items holds fewer than
     * two entries, gets the empty placeholder. For example, with one item, position 1 gives 1006;
     * with three items, position 3 goes to the base adapter.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 1005
        }
        if (position >= items.size
            && items.size < 2
        ) {
            return 1006
        }
        return super.getItemViewType(position)
    }

    /**
     * Only the header row is rebound; the guard skips the notification when the adapter reports no
     * rows.
     */
    fun updateRequest(request: BookRequestModel) {
        this.request = request
        if (itemCount > 0) {
            notifyItemChanged(0)
        }
    }

    /**
     * Header and comment holders return early, so the base bind runs only for other holder types.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (holder is BookRequestHeaderHolder) {
            request?.run {
                // The property is read again with an elvis return, because a mutable property
                // cannot be smart-cast inside run.
                holder.bind(request ?: return)
            }
            return
        }
        if (holder is CommentHolder) {
            // A CommentHolder whose item is not a CommentModel is left as it was, and the base
            // bind is skipped.
            items[position].run {
                if (this is CommentModel) {
                    holder.bind(this)
                }
                return
            }
        }
        super.onBindViewHolder(holder, position)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The three view types handled here are built by this adapter; every other type is built
        // by the base adapter.
        return when (viewType) {
            1000 -> CommentHolder.create(parent, imageRequests)
            1005 -> BookRequestHeaderHolder.create(
                parent,
                imageRequests,
                onItemClickListener
            )
            1006 -> CommentEmptyViewHolder.create(parent)
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }
}
