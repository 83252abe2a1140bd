/*
 * Shows one recent keyword per row. A tap reports the tag "recent", the row's layout position and
 * the bound keyword to the listener, and create inflates the row layout without attaching it to
 * the parent.
 */
package com.dravemex.book2.screen.main.search.recently

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.listener.ItemClickListener

class SearchRecentViewHolder(
    parent: View,
    onItemClickListener: ItemClickListener
) : RecyclerView.ViewHolder(parent) {

    /**
     * Holds the last keyword passed to bind; it is null until the first bind, so a tap before then
     * reports null.
     */
    private var text: String? = null

    init {
        itemView.setOnClickListener {
            onItemClickListener.onItemClick("recent", layoutPosition, text)
        }
    }

    companion object Factory {
        fun create(parent: ViewGroup, onItemClickListener: ItemClickListener): SearchRecentViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_holder_search_recently_item, parent, false)
            return SearchRecentViewHolder(view, onItemClickListener)
        }
    }

    fun bind(text: String) {
        this.text = text
        // The text is set only when it differs from what the view already shows.
        if (itemView.findViewById<TextView>(ResourceIds.recent_keyword).text != this.text) {
            itemView.findViewById<TextView>(ResourceIds.recent_keyword).text = this.text
        }
    }
}
