/*
 * Shows one Book as a vertical list row with title, author, cover, an optional rating bar and a
 * rating count text. bind writes only the fields whose values differ from the last bound Book, and
 * bindRating compares against that same previous Book before it is replaced. A tap passes code
 * 200, the layout position and the stored book to ItemClickListener, with no source name. create
 * inflates the row layout and builds the holder.
 */
package com.dravemex.book2.common.view.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.Rating
import java.text.NumberFormat
import java.util.Locale

class VerticalBookHolder(
    parent: View,
    private val glide: ImageRequestManager,
    private val clickListener: ItemClickListener
) : RecyclerView.ViewHolder(parent) {

    /**
     * Null until the first bind, so taps before it are ignored.
     */
    private var book: Book? = null

    init {
        // Set once; onLayoutClick reads book when tapped, so it tracks the latest bind.
        parent.findViewById<ConstraintLayout>(ResourceIds.layout_container).setOnClickListener(::onLayoutClick)
    }

    private fun onLayoutClick(v: View?) {
        book?.let { clickListener.onItemClick(200, layoutPosition, it) }
    }

    private fun bindRating(rating: Rating?) {
        when {
            // An equal, non-null previous rating leaves both the bar and the count text untouched.
            book?.rating != null && book?.rating == rating -> return
            rating != null -> {
                itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).makeVisible()
                itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).rating = rating.value.toFloat()
                itemView.findViewById<TextView>(ResourceIds.text_view_rate_count).makeVisible()
                // Chooses the plural string only when total is above 1, so totals of 0 and 1 use
                // the singular one. The count is formatted with US grouping, so 1234 becomes 1,234
                // before it is put into the string.
                itemView.findViewById<TextView>(ResourceIds.text_view_rate_count).text = java.lang.String.format(
                    Locale.getDefault(),
                    itemView.context.getString(
                        if (rating.total > 1) R.string.rates_count else R.string.rate_count,
                        NumberFormat.getNumberInstance(Locale.US).format(rating.total)
                    )
                )
            }
            else -> {
                // With no rating, the bar and the count are both hidden so no stale values remain
                // from an earlier Book.
                itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).makeGone()
                itemView.findViewById<TextView>(ResourceIds.text_view_rate_count).makeGone()

            }
        }
    }

    fun bind(_book: Book) {
        // On the first bind book is null, so every comparison is true and all fields are written.
        if (book?.title != _book.title) {
            itemView.findViewById<TextView>(ResourceIds.text_view_title).text = _book.title
            itemView.findViewById<TextView>(ResourceIds.text_view_image_title).text = _book.title
        }

        if (book?.author != _book.author) {
            itemView.findViewById<TextView>(ResourceIds.text_view_author).text = _book.author
        }

        // Must run before book is replaced below, because it compares with the previous Book's
        // rating.
        bindRating(_book.rating)

        // The cover is loaded again only when the image value changes.
        if (book?.image != _book.image) ImageLoader.loader.loadUrlPlain(
            glide,
            _book.image,
            itemView.findViewById(ResourceIds.image_view_cover)
        )
        // Assigned last so every comparison above sees the previously bound Book.
        book = _book
    }

    companion object Factory {
        fun create(
            parent: ViewGroup,
            glide: ImageRequestManager,
            onItemClickListener: ItemClickListener
        ): VerticalBookHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_holder_vertical_book_item, parent, false)
            return VerticalBookHolder(view, glide, onItemClickListener)
        }
    }
}
