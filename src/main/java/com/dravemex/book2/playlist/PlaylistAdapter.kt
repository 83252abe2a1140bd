/*
 * Feeds a list of audio tracks into a RecyclerView and keeps track of the one row highlighted as
 * currently playing. The host sets title and bookId, and assigns audios as a whole list.
 * updateSelection maps a player media id onto a row and redraws only the rows whose highlight
 * changes.
 */
package com.dravemex.book2.playlist

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Audio

class PlaylistAdapter(
        private val onItemClickListener: ItemClickListener
) : RecyclerView.Adapter<PlaylistItemViewHolder>() {
    /**
     * Replacing the list redraws every row. A null list also clears the highlight, where -1 means
     * no row is selected.
     */
    var audios: List<Audio>? = null
        set(value) {
            field = value
            if (value == null) selectedIndex = -1
            notifyDataSetChanged()
        }

    var title: String? = null

    var bookId: String? = null

    private var selectedIndex: Int = -1

    override fun onBindViewHolder(holder: PlaylistItemViewHolder, position: Int) {
        if (audios == null || position >= audios!!.size) return
        holder.bind(title, audios?.get(position), selectedIndex == position)
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): PlaylistItemViewHolder = PlaylistItemViewHolder.create(parent, onItemClickListener)

    override fun getItemCount(): Int = audios?.size ?: 0

    /**
     * A blank bookId, or one that differs from this.bookId, clears the highlight. Otherwise the
     * first audio whose book id plus index equals mediaId is selected; for example, book "42" with
     * index 3 matches media id "423".
     */
    fun updateSelection(bookId: String?, mediaId: String?) {
        try {
            val data = audios ?: return
            val preIndex = selectedIndex
            var index = -1
            if (bookId.isNullOrBlank() || this.bookId != bookId) {
                selectedIndex = -1
                if (preIndex >= 0) notifyItemChanged(preIndex)
                return
            }

            // A media id is the book id followed by the audio index
            for ((i, item) in data.withIndex()) {
                if ((bookId + item.index) == mediaId) {
                    index = i
                    break
                }
            }
            // The same row as before, or still no match, needs no redraw.
            if (selectedIndex == index) return
            selectedIndex = index

            // Redraw the old row to drop its highlight, then redraw the new row only if a match
            // was found.
            if (preIndex >= 0) {
                notifyItemChanged(preIndex)
            }
            if (index < 0) return
            notifyItemChanged(selectedIndex)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
