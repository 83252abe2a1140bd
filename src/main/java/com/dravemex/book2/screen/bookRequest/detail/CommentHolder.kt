/*
 * Binds one comment row: the author's name, the text, the avatar letter and image, and the update
 * time. Each view is compared with the last bound comment or with its current text, and unchanged
 * views are skipped. Because holders are recycled between rows, the comparison is against
 * whichever comment this holder showed last. create inflates the comment row layout without
 * attaching it to the parent.
 */
package com.dravemex.book2.screen.bookRequest.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.repository.model.CommentModel
import com.dravemex.book2.util.FormatUtils

class CommentHolder(
    itemView: View,
    private val glideRequests: ImageRequestManager
) : RecyclerView.ViewHolder(itemView) {

    companion object {
        fun create(
            parent: ViewGroup,
            glideRequests: ImageRequestManager
        ): CommentHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_book_request_item, parent, false)
            return CommentHolder(view, glideRequests)
        }
    }

    /**
     * The comment from the previous bind, possibly from a different row after recycling; it is
     * null before the first bind.
     */
    private var boundComment: CommentModel? = null

    fun bind(_item: CommentModel) {
        if (itemView.findViewById<TextView>(ResourceIds.text_view_user_name)
                .text != _item.user.displayName
        ) {
            itemView.findViewById<TextView>(ResourceIds.text_view_user_name)
                .text = _item.user.displayName
        }
        if (itemView.findViewById<TextView>(ResourceIds.text_view_content)
                .text != _item.content
        ) {
            itemView.findViewById<TextView>(ResourceIds.text_view_content)
                .text = _item.content
        }
        // Same rule as the header: the upper-cased first character of the display name, or null
        // when the name is missing or empty.
        val firstLetterByUsername = _item.user.displayName?.firstOrNull()?.uppercaseChar()?.toString()
        if (itemView.findViewById<TextView>(ResourceIds.text_view_avatar)
                .text != firstLetterByUsername
        ) {
            itemView.findViewById<TextView>(ResourceIds.text_view_avatar).text = firstLetterByUsername
        }
        // The avatar is not reloaded when the previous comment had the same URL, for example the
        // same user. A null URL on the first bind loads nothing and leaves the image view as it
        // was.
        if (boundComment?.user?.avatar != _item.user.avatar) {
            ImageLoader.loader
                .loadUrl(
                    glideRequests,
                    _item.user.avatar,
                    itemView.findViewById(ResourceIds.image_view_avatar)
                )
        }
        // The time text is reformatted on the first bind or whenever the updated value differs
        // from the previous comment's.
        if (boundComment == null
            || boundComment?.updated != _item.updated
        ) {
            itemView.findViewById<TextView>(ResourceIds.text_view_time).text =
                FormatUtils.formatDate(_item.updated)
        }

        // The comment is stored after all comparisons, so the next bind compares against it.
        boundComment = _item
    }
}
