/*
 * Feeds a two-column book grid with one more row than there are books: a header at position 0, a
 * native ad at position 1, and book cells after that. The header and the cells are both
 * BookViewHolder instances bound to entries of the same list. The ad row pulls a fresh ad from
 * NativeAdManager on every bind. setBooks and setSelectionEnabled store new state and rebind every
 * row.
 */
package com.dravemex.book2.screen.main.mybook

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.view.LoadMoreViewHolder
import com.dravemex.book2.common.view.ads.AdmobNativeAdViewHolder
import com.dravemex.book2.ads.NativeAdManager
import com.dravemex.book2.callback.ResultCallback
import com.dravemex.book2.repository.model.Book

internal class BookAdapter(
    private val glide: ImageRequestManager,
    private var selectionListener: ResultCallback<Book>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null means nothing is loaded yet, so getItemCount reports zero rows.
     */
    private var books: List<Book>? = null

    private var selectionEnabled: Boolean = false

    /**
     * Rebinds all rows only when the flag actually flips, so repeated calls with the same value do
     * nothing.
     */
    fun setSelectionEnabled(selectionEnabled: Boolean) {
        if (selectionEnabled != this.selectionEnabled) {
            this.selectionEnabled = selectionEnabled
            notifyDataSetChanged()
        }
    }

    fun setBooks(books: List<Book>?) {
        this.books = books
        notifyDataSetChanged()
    }

    // One extra row for the native ad
    override fun getItemCount(): Int {
        return if (books != null) books!!.size + 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BookViewHolder) {
            // Skip the ad row at position 1
            val itemIndex = if (position > 0) position - 1 else position
            holder.bind(books!![itemIndex], selectionEnabled, selectionListener)
        } else if (holder is AdmobNativeAdViewHolder) {
            holder.bind(NativeAdManager.getInstance()?.pollNativeAd())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1000 -> BookViewHolder.create(parent, glide)
            1004 -> AdmobNativeAdViewHolder.create(
                parent,
                R.layout.view_holder_native_ad_native_banner
            )

            1005 -> BookViewHolder.createHeader(parent, glide)
            else -> LoadMoreViewHolder.factory.create(parent)
        }
    }

    // Position 0 is the header, position 1 the native ad, the rest are books
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 1005
        }
        if (position == 1) {
            return 1004
        }
        return 1000
    }
}
