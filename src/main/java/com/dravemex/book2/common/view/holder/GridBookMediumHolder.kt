/*
 * Shows one Book as a medium grid cell with its title in two text views, its author and its cover
 * image. bind remembers the last Book and rewrites only the fields whose values differ, which
 * keeps a rebind of the same Book cheap. The click listener, set once at construction, reads the
 * stored book and sourceName when tapped and reports them to ItemClickListener with code 200 and
 * the holder's layout position. create inflates the cell layout and builds the holder.
 */
package com.dravemex.book2.common.view.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Book

class GridBookMediumHolder(
    parent: View,
    private val glide: ImageRequestManager,
    private val clickListener: ItemClickListener
) : RecyclerView.ViewHolder(parent) {

    /**
     * Null until the first bind; clicks before then do nothing.
     */
    private var book: Book? = null
    private var sourceName: String? = null

    init {
        // Registered once; because onLayoutClick reads the fields at click time, it always follows
        // the latest bind.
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

    fun bind(_book: Book, sourceName: String?) {
        this.sourceName = sourceName
        // On the first bind book is null, so every check below is true and all fields are written;
        // rebinding a Book titled Emma over one titled Emma skips both text views.
        if (book?.title != _book.title) {
            itemView.findViewById<TextView>(ResourceIds.text_view_title).text = _book.title
            itemView.findViewById<TextView>(ResourceIds.text_view_image_title).text = _book.title
        }

        if (book?.author != _book.author) {
            itemView.findViewById<TextView>(ResourceIds.text_view_author).text = _book.author
        }

        // The cover is reloaded only when the image value changes, so rebinding the same Book does
        // not start another load.
        if (book?.image != _book.image) {
            ImageLoader.loader.loadUrlPlain(
                glide,
                _book.image,
                itemView.findViewById(ResourceIds.image_view_cover)
            )
        }
        // Stored last so the comparisons above see the previously bound Book.
        book = _book
    }

    companion object factory {
        fun create(
            parent: ViewGroup,
            glide: ImageRequestManager,
            onItemClickListener: ItemClickListener
        ): GridBookMediumHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_holder_grid_book_medium_item, parent, false)
            return GridBookMediumHolder(view, glide, onItemClickListener)
        }
    }
}
