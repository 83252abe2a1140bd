/*
 * Shows one Book as a small grid cell with title, author, cover and an optional rating bar. bind
 * compares each value with the last bound Book and rewrites only what differs, then sets the
 * rating through bindRating, which also compares against that previous Book. A tap reports code
 * 100, the layout position, the stored book and sourceName to ItemClickListener. create inflates
 * the cell layout and builds the holder.
 */
package com.dravemex.book2.common.view.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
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

class GridBookSmallHolder(
    parent: View,
    private val glide: ImageRequestManager,
    private val clickListener: ItemClickListener
) : RecyclerView.ViewHolder(parent) {

    /**
     * Null until the first bind; taps before then are ignored.
     */
    private var book: Book? = null
    private var sourceName: String? = null

    init {
        // Registered once at construction; the handler reads book and sourceName at tap time.
        parent.findViewById<RelativeLayout>(ResourceIds.layout_container).setOnClickListener(::onLayoutClick)
    }

    private fun onLayoutClick(v: View?) {
        book?.let { clickListener.onItemClick(100, layoutPosition, it, sourceName) }
    }

    private fun bindRating(rating: Rating?) {
        when {
            // Example: previous rating equal to the new one leaves the bar as is; a new null
            // rating hides the bar, even if it was already hidden.
            book?.rating != null && book?.rating == rating -> return
            rating != null -> {
                itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).makeVisible()
                // The bar takes a Float, so the rating value is converted.
                itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).rating = rating.value.toFloat()
            } else -> {
                itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).makeGone()
            }
        }
    }

    fun bind(_book: Book, sourceName: String?) {
        this.sourceName = sourceName
        // On the first bind book is null, so each comparison is true and every field is written.
        if (book?.title != _book.title) {
            itemView.findViewById<TextView>(ResourceIds.text_view_title).text = _book.title
            itemView.findViewById<TextView>(ResourceIds.text_view_image_title).text = _book.title
        }

        if (book?.author != _book.author) {
            itemView.findViewById<TextView>(ResourceIds.text_view_author).text = _book.author
        }

        // The cover is loaded again only when the image value changes.
        if (book?.image != _book.image) ImageLoader.loader.loadUrlPlain(
            glide,
            _book.image,
            itemView.findViewById(ResourceIds.image_view_cover)
        )
        // Must run before book is replaced, because bindRating compares with the previously bound
        // Book's rating.
        bindRating(_book.rating)
        book = _book
    }

    companion object factory {
        fun create(
            parent: ViewGroup,
            glide: ImageRequestManager,
            onItemClickListener: ItemClickListener
        ): GridBookSmallHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_holder_grid_book_small_item, parent, false)
            return GridBookSmallHolder(view, glide, onItemClickListener)
        }
    }
}
