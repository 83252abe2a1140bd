/*
 * Shows one book in either the small grid cell layout or the header layout, and reports taps on
 * its content area to a ResultCallback along with the row position. The holder keeps the last Book
 * it showed. On each bind it reloads only the text and images that differ from that book, but it
 * recomputes the selection checkbox every time. Every view comes from findViewById and is used
 * through safe calls, so a layout that lacks a view just skips it.
 */
package com.dravemex.book2.screen.main.mybook

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.callback.ResultCallback
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.repository.model.Book

internal class BookViewHolder(
    itemView: View,
    private val glide: ImageRequestManager
) : RecyclerView.ViewHolder(itemView) {

    private val titleView: TextView? = itemView.findViewById(R.id.text_view_title)

    private val authorView: TextView? = itemView.findViewById(R.id.text_view_author)

    private val coverView: ImageView? = itemView.findViewById(R.id.image_view_book_cover)

    private val contentView: View? = itemView.findViewById(R.id.view_content)

    private val selectButton: ImageView? = itemView.findViewById(R.id.image_view_select_button)

    private val shadowView: ImageView? = itemView.findViewById(R.id.image_view_book_shadow)

    private val maskView: ImageView? = itemView.findViewById(R.id.image_view_book_mask)

    private val coverTitleView: TextView? = itemView.findViewById(R.id.text_view_cover_title)

    /**
     * Replaced on every bind, so a recycled holder reports to whichever listener the adapter
     * currently passes.
     */
    private var selectionListener: ResultCallback<Book>? = null

    /**
     * Last bound book: the baseline for the change checks in bind and the object sent to the
     * listener on a tap.
     */
    private var book: Book? = null

    init {
        contentView?.setOnClickListener { this.onContentClick(it) }
    }

    private fun onContentClick(view: View) {
        // layoutPosition is the row index, which the fragment later passes to notifyItemChanged to
        // redraw this cell.
        selectionListener?.onResult(book, layoutPosition)
    }

    fun bind(_book: Book, selectionEnabled: Boolean, selectionListener: ResultCallback<Book>?) {
        this.selectionListener = selectionListener

        // Only reload views whose data changed since the last bind
        if (this.book?.id != _book.id) {
            // A blank id marks the fragment's empty-list placeholder, which gets the "..." cover
            // title instead of the shadow and mask overlays.
            if (_book.id.isNotBlank()) {
                ImageLoader.loader.loadResourceObject(
                    glide,
                    R.drawable.background_book_shadow,
                    shadowView
                )
                ImageLoader.loader.loadResourceObject(glide, R.drawable.cover_mask, maskView)
            } else {
                coverTitleView?.text = "..."
            }
        }

        if (this.book?.image != _book.image) {
            ImageLoader.loader.loadUrlPlain(glide, _book.image, coverView)
        }

        if (this.book?.title != _book.title) {
            titleView?.text = _book.title
        }
        if (this.book?.author != _book.author) {
            authorView?.text = _book.author
        }
        // Runs on every bind because the fragment flips selected on this same Book object. In that
        // case the id, image, title and author checks all find nothing changed, and only this icon
        // updates.
        if (selectionEnabled) {
            selectButton?.makeVisible()
            selectButton?.setImageResource(
                if (_book.selected == 1) {
                    R.drawable.ic_checkbox_marked_circle
                } else {
                    R.drawable.ic_checkbox_blank_circle_outline
                }
            )
        } else {
            selectButton?.makeGone()
        }
        this.book = _book
    }

    companion object {
        fun create(parent: ViewGroup, glide: ImageRequestManager): BookViewHolder {
            return BookViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.view_holder_book_small_item,
                    parent,
                    false
                ),
                glide
            )
        }

        /**
         * Same holder class over the header layout; the adapter uses it only for position 0.
         */
        fun createHeader(parent: ViewGroup, glide: ImageRequestManager): BookViewHolder {
            return BookViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.view_holder_my_book_header,
                    parent,
                    false
                ),
                glide
            )
        }
    }
}
