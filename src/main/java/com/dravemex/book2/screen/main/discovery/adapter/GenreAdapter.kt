/*
 * Holds the genre tiles for the discovery screen. submitGenres copies the incoming list into the
 * adapter's own list and redraws every row, and each row is bound from that copy by a
 * GenreViewHolder.
 */
package com.dravemex.book2.screen.main.discovery.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Genre
import com.dravemex.book2.screen.main.discovery.genre.GenreViewHolder

class GenreAdapter(
    private val glide: ImageRequestManager,
    private val onItemClickListener: ItemClickListener
) : RecyclerView.Adapter<GenreViewHolder>() {

    private val genres = ArrayList<Genre>()

    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        val item = genres[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        // Every row uses the same holder type, since getItemViewType is not overridden.
        return GenreViewHolder.factory.create(parent, glide, onItemClickListener)
    }

    fun submitGenres(_genres: List<Genre>) {
        // Only the same list in the same order is ignored. Example: current [A, B], incoming [A]
        // replaces it.
        if (genres == _genres) {
            return
        }
        // The entries are copied, so later changes to the caller's list do not reach the adapter
        // until it is submitted again.
        genres.clear()
        genres.addAll(_genres)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int  = genres.size

}
