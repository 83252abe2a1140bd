/*
 * Binds the header row of a book request: the author's name, the title, the description, the
 * avatar letter and image, the like count and the liked state. The last bound model is kept in
 * boundItem, and each field is compared with it or with the view's current text. As a result, a
 * rebind touches only the views whose data changed and does not reload an unchanged avatar. Clicks
 * on the like button go to the ItemClickListener. create inflates the header layout without
 * attaching it to the parent.
 */
package com.dravemex.book2.screen.bookRequest.detail

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.formatCount
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.BookRequestModel
import java.util.Locale

class BookRequestHeaderHolder(
    itemView: View,
    private val glideRequests: ImageRequestManager,
    private val onItemClickListener: ItemClickListener
) : RecyclerView.ViewHolder(itemView) {

    companion object {
        fun create(
            parent: ViewGroup,
            glideRequests: ImageRequestManager,
            onItemClickListener: ItemClickListener
        ): BookRequestHeaderHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_book_request_header, parent, false)
            return BookRequestHeaderHolder(view, glideRequests, onItemClickListener)
        }
    }

    /**
     * The model from the previous bind. It is null before the first bind, which forces the like
     * count and the like styling to be set.
     */
    private var boundItem: BookRequestModel? = null

    fun bind(_item: BookRequestModel) {
        // The user name is set every time, unlike the other texts, which are compared first.
        itemView.findViewById<TextView>(ResourceIds.text_view_user_name)
            .text = _item.user.displayName
        // An unchanged title is not set again; the description and the avatar letter below follow
        // the same rule.
        if (itemView.findViewById<TextView>(ResourceIds.text_view_title).text !=
            _item.title
        ) {
            itemView.findViewById<TextView>(ResourceIds.text_view_title).text = _item.title
        }
        if (itemView.findViewById<TextView>(ResourceIds.text_view_content)
                .text != _item.description
        ) {
            itemView.findViewById<TextView>(ResourceIds.text_view_content).text = _item.description
        }
        // The avatar letter is the first character of the display name, upper-cased. A null or
        // empty display name gives null text.
        val firstLetterByUsername = _item.user.displayName?.firstOrNull()?.uppercaseChar()?.toString()
        if (itemView.findViewById<TextView>(ResourceIds.text_view_avatar)
                .text != firstLetterByUsername
        ) {
            itemView.findViewById<TextView>(ResourceIds.text_view_avatar).text = firstLetterByUsername
        }
        // The image loads only when the avatar URL differs from the last bound one. On the first
        // bind a null URL equals the null previous value, so nothing is loaded and the image view
        // keeps its current content.
        if (boundItem?.user?.avatar != _item.user.avatar) {
            ImageLoader.loader
                .loadUrl(
                    glideRequests,
                    _item.user.avatar,
                    itemView.findViewById(ResourceIds.image_view_avatar)
                )
        }
        // The singular label is used for counts of 0 and 1 and the plural label above 1. For
        // example, 1 uses label_request_like and 5 uses label_request_likes. The number is
        // formatted with formatCount inside a label that uses the default locale.
        if (boundItem == null
            || boundItem?.likeCount != _item.likeCount
        ) {
            itemView.findViewById<TextView>(ResourceIds.text_view_like_count).text =
                String.format(
                    Locale.getDefault(),
                    itemView.context.getString(
                        if (_item.likeCount > 1) {
                            R.string.label_request_likes
                        } else {
                            R.string.label_request_like
                        }
                    ),
                    formatCount(_item.likeCount)
                )
        }

        if (boundItem == null
            || _item.liked != boundItem?.liked
        ) {
            // One colour is shared by the icon tint and the label: accent when liked, otherwise
            // text_black_80. The icon also switches between the filled and outline heart.
            val textColor = ContextCompat.getColor(
                itemView.context,
                if (_item.liked) R.color.button_accent_3 else R.color.text_black_80
            )

            itemView.findViewById<ImageView>(ResourceIds.image_view_like)
                .setColorFilter(textColor, PorterDuff.Mode.MULTIPLY)
            itemView.findViewById<TextView>(ResourceIds.text_view_like)
                .setTextColor(textColor)
            itemView.findViewById<ImageView>(ResourceIds.image_view_like).setImageDrawable(
                ContextCompat.getDrawable(
                    itemView.context,
                    if (_item.liked) R.drawable.ic_heart else R.drawable.ic_heart_unfill
                )
            )
        }

        // The model is stored only after all comparisons, so the next bind compares against this
        // one.
        boundItem = _item
    }

    /**
     * The listener is attached once per holder, at construction. It reports 1005, the same number
     * as the header view type, plus the id of the clicked view; no model is passed.
     */
    init {
        itemView.findViewById<LinearLayout>(ResourceIds.button_like)
            .setOnClickListener {
                onItemClickListener.onItemClick(1005, it.id)
            }
    }
}
