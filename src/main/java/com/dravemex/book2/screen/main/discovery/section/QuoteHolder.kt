/*
 * Shows a home quote card and turns taps into listener actions: a tap sends "share" and a long
 * press sends "copy", both with code 0. bind keeps the last bound item and rewrites the quote text
 * or author only when it differs from that item.
 */
package com.dravemex.book2.screen.main.discovery.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.HomeItem

class QuoteHolder(
    itemView: View, onItemClickListener: ItemClickListener,
) : RecyclerView.ViewHolder(itemView) {
    /**
     * The previous item, which bind compares against to skip redundant setText calls. Null until
     * the first bind.
     */
    private var boundItem: HomeItem? = null

    init {
        itemView.setOnClickListener { onShareClicked(onItemClickListener) }
        itemView.setOnLongClickListener { onCopyLongClicked(onItemClickListener) }
    }

    fun bind(item: HomeItem?) {
        // A null item or a null quote returns early, and the card keeps showing its previous
        // content.
        val quote = item?.quote ?: return
        // On the first bind boundItem is null, so the comparison is against null. A null quote
        // text would then leave the layout's own text in place.
        if (boundItem?.quote?.text != quote.text) {
            itemView.findViewById<TextView>(ResourceIds.quote_text).text = quote.text
        }
        if (boundItem?.quote?.author != quote.author) {
            itemView.findViewById<TextView>(ResourceIds.quote_author).text = "~ by ${quote.author}"
        }
        boundItem = item
    }

    companion object FACTORY {
        private fun onShareClicked(onItemClickListener: ItemClickListener) {
            onItemClickListener.onItemClick(0, item = actionShare)
        }

        private fun onCopyLongClicked(onItemClickListener: ItemClickListener): Boolean {
            onItemClickListener.onItemClick(0, item = actionCopy)
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            return true
        }

        private const val actionShare = "share"
        private const val actionCopy = "copy"

        fun create(parent: ViewGroup, onItemClickListener: ItemClickListener): QuoteHolder {
            return QuoteHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_home_section_quote, parent, false),
                onItemClickListener
            )
        }
    }
}
