/*
 * Shows a flat list of books in one fixed layout chosen by the viewType passed to the constructor.
 * getItemViewType returns that value for every row, and onCreateViewHolder maps 100, 200 and 300
 * to small grid, medium grid and carousel holders, and any other value to the medium grid. Each
 * bound holder gets the book plus the shared label set by submitBooks.
 */
package com.dravemex.book2.screen.main.discovery.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.view.holder.GridBookMediumHolder
import com.dravemex.book2.common.view.holder.GridBookSmallHolder
import com.dravemex.book2.common.view.holder.HorizontalCarouselBookHolder
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Book

class BookAdapter(
    private val glide: ImageRequestManager,
    private val onItemClickListener: ItemClickListener,
    private val viewType: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val books = ArrayList<Book>()
    private var label: String? = null

    /**
     * The label is replaced on every call, but a null or empty list keeps the books already shown,
     * and an element-wise equal list skips the reload. Neither path calls notifyDataSetChanged, so
     * rows already bound keep the old label until they are rebound.
     */
    fun submitBooks(_books: List<Book>?, _label: String?) {
        label = _label
        if(_books.isNullOrEmpty()){
            return
        } else  if (books == _books) {
            return
        }
        books.clear()
        books.addAll(_books)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int  = books.size

    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    /**
     * Holders of any other type are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GridBookSmallHolder) {
            holder.bind(books[position], label)
        } else if (holder is GridBookMediumHolder) {
            holder.bind(books[position], label)
        } else if (holder is HorizontalCarouselBookHolder) {
            holder.bind(books[position], label)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            100 ->
                GridBookSmallHolder.factory.create(parent, glide, onItemClickListener)
            200 ->
                GridBookMediumHolder.factory.create(parent, glide, onItemClickListener)
            300 ->
                HorizontalCarouselBookHolder.factory.create(parent, glide, onItemClickListener)
            else ->
                GridBookMediumHolder.factory.create(parent, glide, onItemClickListener)
        }
    }
}
