/*
 * Shows a titled two-column grid of books on the book detail screen, and hides the whole section
 * when there are no books. The factory inflates the layout and passes in the image requests,
 * section type, click listener and a shared view pool, and init sets up the inner RecyclerView
 * once. Each bind picks the title from the section type and then gives the list to one adapter
 * that the holder keeps across binds.
 */
package com.dravemex.book2.screen.bookDetail.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.screen.bookDetail.BookListAdapter
import kotlinx.android.synthetic.main.view_holder_book_detail_more_book.view.*
import java.util.Locale

class MoreBookViewHolder(
    parent: View,
    private val glideRequests: ImageRequestManager,
    val sectionType: Int,
    private val onItemClickListener: ItemClickListener,
    viewPool: RecyclerView.RecycledViewPool
) : RecyclerView.ViewHolder(parent) {

    companion object factory {
        fun create(
            parent: ViewGroup,
            glide: ImageRequestManager,
            sectionType: Int,
            onItemClickListener: ItemClickListener,
            viewPool: RecyclerView.RecycledViewPool
        ): MoreBookViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_book_detail_more_book, parent, false)
            return MoreBookViewHolder(view, glide, sectionType, onItemClickListener, viewPool)
        }
    }

    /**
     * The last author used for the title, so a rebind with the same author skips formatting the
     * string again.
     */
    private var authorName: String? = null

    /**
     * Built on first use and kept for the holder's lifetime, so a rebind only replaces its book
     * list.
     */
    private val adapter by lazy {
        BookListAdapter(
            glideRequests,
            onItemClickListener,
            sectionType
        )
    }

    init {
        itemView.more_by_author_books.isNestedScrollingEnabled = false // disable nested scrolling

        itemView.more_by_author_books.setHasFixedSize(true)
        itemView.more_by_author_books.layoutManager = GridLayoutManager(itemView.context, 2)
        // Sharing the pool lets the inner grids of several holders reuse each other's item views.
        itemView.more_by_author_books.setRecycledViewPool(viewPool)
    }

    fun bind(authorName: String?, list: List<Book>?) {
        // A null or empty list hides the container and leaves the title and adapter as they were.
        if (list.isNullOrEmpty()) {
            itemView.layout_container.makeGone()
            return
        }
        itemView.layout_container.makeVisible()

        // The similar-books section uses a fixed label, and other sections format the author name
        // into theirs; each title is written only when it differs from the text shown or the last
        // author bound.
        if (sectionType == DetailViewType.typeSimilar) {
            val text = itemView.context.getString(R.string.label_more_you_like)
            if (text != itemView.more_by_author_title.text) {
                itemView.more_by_author_title.text = text
            }
        } else {
            if (this.authorName != authorName) {
                this.authorName = authorName
                itemView.more_by_author_title.text = String.format(
                    Locale.getDefault(),
                    itemView.context.getString(R.string.label_more_by_author),
                    authorName
                )
            }
        }

        if (itemView.more_by_author_books.adapter != adapter) {
            itemView.more_by_author_books.adapter = adapter
        }
        adapter.setBooks(list)
    }
}
