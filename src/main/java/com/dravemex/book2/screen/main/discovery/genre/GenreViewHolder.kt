/*
 * Shows one genre as a card in a RecyclerView list. create inflates the item layout without
 * attaching it, and bind fills in the image and name. The card's click handler, set once in init,
 * reports the bound genre and its current layout position to the shared listener.
 */
package com.dravemex.book2.screen.main.discovery.genre

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Genre

class GenreViewHolder(itemView: View,
                      private val glide: ImageRequestManager,
                      private val onItemClickListener: ItemClickListener) :
        RecyclerView.ViewHolder(itemView) {

    /**
     * Holds the last bound genre. It stays null until bind runs, so taps before then do nothing.
     */
    private var genre: Genre? = null

    init {
        itemView.findViewById<View>(R.id.card_view).setOnClickListener {
            genre?.run {
                onItemClickListener.onItemClick(1, layoutPosition, this)
            }
        }
    }

    fun bind(genre: Genre) {
        // Rebinding an equal genre returns early, which skips the image reload and the text
        // update.
        if (genre == this.genre) {
            return
        }
        this.genre = genre

        // The corner radius comes from a dimension resource already converted to pixels.
        ImageLoader.loadUrlWithTransform(glide, genre.image,
                itemView.context.resources.
                        getDimensionPixelSize(R.dimen.radius_medium),
                itemView.findViewById(ResourceIds.image_genre))

        itemView.findViewById<TextView>(ResourceIds.text_genre_name).text = genre.name
    }

    companion object factory {

        fun create(parent: ViewGroup,
                   glide: ImageRequestManager,
                   onItemClickListener: ItemClickListener): GenreViewHolder {
            return GenreViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.view_holder_genre_item, parent, false), glide, onItemClickListener)
        }
    }
}
