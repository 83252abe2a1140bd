/*
 * A list row for a book that shows its title in two text views, its author and its cover, and
 * reports taps on its container. The factory inflates the row layout. bind() writes each text only
 * when it differs from what is on screen, and reloads the cover only when the image differs from
 * the previously bound book's image. The last bound book is kept so a click can pass it to the
 * listener along with the row type and position.
 */
package com.dravemex.book2.screen.bookDetail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Book

/**
 * itemType is never read here except to hand it back unchanged on each click, so one listener can
 * tell this row kind apart from others.
 */
class BookSmallViewHolder(
    itemView: View,
    private val glide: ImageRequestManager,
    private val onItemClickListener: ItemClickListener,
    private val itemType: Int
) : RecyclerView.ViewHolder(itemView) {

    companion object factory {
        fun create(
            parent: ViewGroup,
            glide: ImageRequestManager,
            onItemClickListener: ItemClickListener,
            itemType: Int
        ): BookSmallViewHolder = BookSmallViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.view_holder_book_small_item, parent, false),
            glide,
            onItemClickListener,
            itemType
        )
    }

    /**
     * Last bound book, null until bind() runs, so a tap before the first bind passes null to the
     * listener.
     */
    private var book: Book? = null

    init {
        // Registered once per holder; layoutPosition and book are read when the tap happens, so
        // they reflect the current binding, not the one at creation.
        itemView.findViewById<RelativeLayout>(ResourceIds.rlContainer).setOnClickListener {
            onItemClickListener.onItemClick(itemType, layoutPosition, book)
        }
    }

    fun bind(book: Book) {
        // Each text view is written only when its current text differs, so rebinding the same book
        // leaves the views untouched.
        if (book.title != itemView.findViewById<TextView>(ResourceIds.tvTitle).text) itemView.findViewById<TextView>(ResourceIds.tvTitle).text = book.title
        if (book.title != itemView.findViewById<TextView>(ResourceIds.tvTitle2).text) itemView.findViewById<TextView>(ResourceIds.tvTitle2).text = book.title
        if (book.author != itemView.findViewById<TextView>(ResourceIds.tvAuthor).text) itemView.findViewById<TextView>(ResourceIds.tvAuthor).text = book.author
        // Reload the cover only when the image changed since the last bind
        if (this.book?.image != book.image) {
            // On the first bind this.book is null, so the load runs unless book.image is itself
            // null.
            ImageLoader.loadUrlPlain(glide, book.image, itemView.findViewById<ImageView>(ResourceIds.ivCover))
        }
        // Stored after the image check so that check compares against the previous book, not the
        // new one.
        this.book = book
    }
}
