/*
 * Shows recent search keywords in a RecyclerView, building each row with SearchRecentViewHolder
 * and the shared click listener. The whole list is replaced at once through updateItems.
 */
package com.dravemex.book2.screen.main.search.recently

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.listener.ItemClickListener

class SearchRecentAdapter(private val listener: ItemClickListener) : RecyclerView.Adapter<SearchRecentViewHolder>() {
    private val items = ArrayList<String>()

    override fun onBindViewHolder(holder: SearchRecentViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchRecentViewHolder {
        return SearchRecentViewHolder.create(parent, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun updateItems(list: List<String>?) {
        // Old entries are dropped first, so a null or empty list leaves the adapter with no items.
        items.clear()
        if (list.isNullOrEmpty()) {
            return
        }
        items.addAll(list)
        notifyDataSetChanged()
    }
}
