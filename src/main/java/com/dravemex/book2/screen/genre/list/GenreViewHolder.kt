/*
 * Draws one grid cell for a genre: a rounded cover image, the name, and a check mark shown only
 * when the genre is selected. The click listener is set once at creation and reads layoutPosition
 * at tap time, so the same holder serves any row it is rebound to. bind remembers the last bound
 * genre and reloads the image or sets the name only when they differ. The check mark is set on
 * every bind.
 */
package com.dravemex.book2.screen.genre.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.repository.model.Genre
import kotlinx.android.synthetic.main.view_holder_pick_genre_item.view.*

class GenreViewHolder(
        parent: View,
        private val glide: ImageRequestManager,
        onItemClick: ((position: Int) -> Unit)?
) : RecyclerView.ViewHolder(parent) {
    // Null until the first bind, so the first bind always loads the image and sets the name.
    private var boundItem: Genre? = null

    init {
        itemView.cvGenreCover.setOnClickListener {
            onItemClick?.invoke(layoutPosition)
        }
    }

    fun bind(genre: Genre) {
        // After a selection toggle the same genre is rebound, so the image is not loaded again.
        if (boundItem?.image != genre.image) {
            ImageLoader.loadUrlWithTransform(
                    requestManager = glide,
                    path = genre.image,
                    radius = itemView.context!!.resources.getDimensionPixelSize(R.dimen.radius_medium),
                    imageView = itemView.ivGenre)
        }
        if (boundItem?.name != genre.name) {
            itemView.tvName.text = genre.name
        }
        // Set on every bind because a recycled holder may still show the previous row's check
        // mark.
        if (genre.selected)
            itemView.image_view_checked.makeVisible()
        else
            itemView.image_view_checked.makeGone()

        boundItem = genre
    }

    companion object {
        fun create(parent: ViewGroup, glide: ImageRequestManager, onItemClick: ((position: Int) -> Unit)?): GenreViewHolder {
            // The view is inflated without attaching it, since RecyclerView attaches item views
            // itself.
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_pick_genre_item, parent, false)
            return GenreViewHolder(view, glide, onItemClick)
        }
    }
}
