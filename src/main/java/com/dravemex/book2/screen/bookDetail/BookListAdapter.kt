/*
 * Shows a list of books in RecyclerView rows, each built by the BookSmallViewHolder factory with
 * the same image loader, click listener and itemType, and bound to the book at its position.
 */
package com.dravemex.book2.screen.bookDetail

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Book

class BookListAdapter(
    private val glide: ImageRequestManager,
    private val onItemClickListener: ItemClickListener,
    private val itemType: Int
) : RecyclerView.Adapter<BookSmallViewHolder>() {
    private val books: MutableList<Book> = mutableListOf()

    override fun onBindViewHolder(holder: BookSmallViewHolder, position: Int) {
        holder.bind(books[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookSmallViewHolder {
        val factory = BookSmallViewHolder.factory
        return factory.create(parent, glide, onItemClickListener, itemType)
    }

    /**
     * Replaces the whole list and redraws every row; a null or empty list leaves the adapter with
     * zero rows.
     */
    fun setBooks(list: List<Book>?) {
        books.clear()
        if (list == null || list.isEmpty()) {
            notifyDataSetChanged()
            return
        }
        if (books.containsAll(list)) return

        books.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = books.size
}
