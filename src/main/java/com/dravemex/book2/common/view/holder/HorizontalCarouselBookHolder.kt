/*
 * Shows one Book as a cell in a horizontal carousel: title, author, cover, an optional rating bar
 * and a decoration view. bind compares each value with the last bound Book and rewrites only what
 * changed, sets the rating through bindRating, then shows or hides the decoration from the
 * holder's layout position. A tap reports code 200, that position, the stored book and sourceName
 * to ItemClickListener. create inflates the carousel item layout and builds the holder.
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

class HorizontalCarouselBookHolder(
    parent: View,
    private val glide: ImageRequestManager,
    private val clickListener: ItemClickListener
) : RecyclerView.ViewHolder(parent) {

    /**
     * Null until the first bind, so taps before it report nothing.
     */
    private var book: Book? = null
    private var sourceName: String? = null

    init {
        // Registered once; onLayoutClick reads the current fields when tapped.
        parent.findViewById<RelativeLayout>(ResourceIds.layout_container).setOnClickListener(::onLayoutClick)
    }

    private fun onLayoutClick(v: View?) {
        book?.let {
            clickListener.onItemClick(
                200,
                layoutPosition,
                it,
                sourceName
            )
        }
    }

    private fun bindRating(rating: Rating?) {
        when {
            // An equal, non-null previous rating leaves the bar untouched; two null ratings still
            // reach the hide branch.
            book?.rating != null && book?.rating == rating -> return
            rating != null -> {
                itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).makeVisible()
                // The bar needs a Float, so the rating value is converted.
                itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).rating =
                    rating.value.toFloat()
            }
            else -> {
                itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).makeGone()
            }
        }
    }

    fun bind(_book: Book, sourceName: String?) {
        this.sourceName = sourceName
        // The first bind sees a null book, so every field gets written.
        if (book?.title != _book.title) {
            itemView.findViewById<TextView>(ResourceIds.text_view_title).text = _book.title
            itemView.findViewById<TextView>(ResourceIds.text_view_image_title).text = _book.title
        }
        if (book?.author != _book.author) {
            itemView.findViewById<TextView>(ResourceIds.text_view_author).text = _book.author
        }
        // A new image load starts only when the image value differs from the last bound Book.
        if (book?.image != _book.image) ImageLoader.loader.loadUrlPlain(
            glide,
            _book.image,
            itemView.findViewById(ResourceIds.image_view_cover)
        )
        // Called before book is replaced, since it compares against the previous Book's rating.
        bindRating(_book.rating)
        // Every third item hides its decoration.
        if ((layoutPosition + 1) % 3 == 0) itemView.findViewById<View>(ResourceIds.view_decoration).makeGone()
        else itemView.findViewById<View>(ResourceIds.view_decoration).makeVisible()
        // Saved last so each comparison above sees the old Book.
        book = _book
    }

    companion object factory {
        fun create(
            parent: ViewGroup,
            glide: ImageRequestManager,
            onItemClickListener: ItemClickListener
        ): HorizontalCarouselBookHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_holder_grid_horizontal_carousel_book_item, parent, false)
            return HorizontalCarouselBookHolder(view, glide, onItemClickListener)
        }
    }
}
