/*
 * Shows one book request as a list row: create inflates the row layout and builds the holder, init
 * wires one click handler, and bind fills the name, title, description, avatar, state and like
 * views from a BookRequestModel. bind stores the last model in boundItem. The click handler reads
 * it, and the next bind compares against it so an unchanged avatar, state or like count is not
 * redone.
 */
package com.dravemex.book2.screen.bookRequest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.formatCount
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.BookRequestModel
import com.dravemex.book2.repository.model.stateStr

import java.util.Locale

class BookRequestViewHolder(
    itemView: View,
    private val glideRequests: ImageRequestManager,
    onClickListener: ItemClickListener
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Null until the first bind, so a click before then reports a null item, and the first bind
     * always loads the avatar and sets the state and like labels.
     */
    private var boundItem: BookRequestModel? = null

    init {
        // Registered once per holder; position and item are read at click time, so they follow
        // whatever bind stored last.
        itemView.findViewById<ConstraintLayout>(ResourceIds.requestItemLayout).setOnClickListener {
            onClickListener.onItemClick(position = layoutPosition, item = boundItem)
        }
    }

    fun bind(item: BookRequestModel) {
        with(itemView) {
            findViewById<TextView>(ResourceIds.userNameText).text = item.user.displayName
            // Views are only updated when their value differs from the previous bind
            if (findViewById<TextView>(ResourceIds.titleText).text != item.title) {
                findViewById<TextView>(ResourceIds.titleText).text = item.title
            }
            if (findViewById<TextView>(ResourceIds.descriptionText).text != item.description) {
                findViewById<TextView>(ResourceIds.descriptionText).text = item.description
            }
            // First character of the display name, upper-cased: "mia" gives "M", while a null or
            // empty name yields null and clears the letter.
            val avatarLetter = item.user.displayName?.firstOrNull()?.toUpperCase()?.toString()
            if (findViewById<TextView>(ResourceIds.avatarLetterText).text != avatarLetter) {
                findViewById<TextView>(ResourceIds.avatarLetterText).text = avatarLetter
            }
            // Compares against the previous model rather than the view, so a recycled holder with
            // the same avatar URL skips the image request.
            if (boundItem?.user?.avatar != item.user.avatar) {
                ImageLoader.loadUrl(glideRequests,
                    item.user.avatar,
                    findViewById<ImageView>(ResourceIds.avatarImage))
            }

            if (boundItem?.state != item.state) {
                findViewById<TextView>(ResourceIds.stateText).text =
                    String.format(Locale.getDefault(),
                        context.getString(R.string.label_request_state),
                        item.stateStr())
            }
            // Only counts above 1 use the plural label: 1 and 0 format with label_request_like, 2
            // with label_request_likes.
            if (boundItem?.likeCount != item.likeCount) {
                findViewById<TextView>(ResourceIds.likeCountText).text =
                    String.format(Locale.getDefault(),
                        context.getString(if (item.likeCount > 1) R.string.label_request_likes else R.string.label_request_like),
                        formatCount(item.likeCount))
            }

            // Saved last so each comparison above still sees the model from the previous bind.
            boundItem = item
        }
    }

    companion object {
        fun create(parent: ViewGroup,
                   glideRequests: ImageRequestManager,
                   onClickListener: ItemClickListener): BookRequestViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_holder_book_request, parent, false)
            return BookRequestViewHolder(view, glideRequests, onClickListener)
        }
    }
}
