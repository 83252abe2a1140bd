/*
 * Shows the top of a book detail list: the cover, the title in two text views, a subtitle and a
 * rating bar. Factory.create inflates the row, and the constructor loads two fixed drawables once
 * for each holder. After that, bind updates only what changed since the previous bind. The last
 * cover URL and rating are kept in fields, so rebinding the same data skips the image reload and
 * any rating bar work.
 */
package com.dravemex.book2.screen.bookDetail.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.makeInvisible
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager

class BookDetailTopViewHolder(
    parent: View,
    private val glideRequests: ImageRequestManager
) : RecyclerView.ViewHolder(parent) {

    /**
     * Holds the URL from the previous bind and starts as null, so a first bind with a null URL
     * loads nothing, because null equals null.
     */
    private var coverUrl: String? = null
    private var rating: Double? = null

    /**
     * The shadow and the mask do not depend on the bound book, so they are loaded once when the
     * holder is built instead of on every bind.
     */
    init {
        ImageLoader.loader.loadResourceObject(
            glideRequests,
            R.drawable.background_book_shadow,
            itemView.findViewById(ResourceIds.image_view_shadow)
        )
        ImageLoader.loader.loadResourceObject(
            glideRequests,
            R.drawable.cover_mask,
            itemView.findViewById(ResourceIds.image_view_cover_mask)
        )
    }

    companion object Factory {
        fun create(
            parent: ViewGroup,
            glide: ImageRequestManager
        ): BookDetailTopViewHolder {
            // The parent is passed with attachToRoot set to false, so it only supplies layout
            // params; the RecyclerView attaches the row itself.
            return BookDetailTopViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_book_detail_top, parent, false),
                glide
            )
        }
    }

    fun bind(
        coverUrl: String?,
        title: String?,
        subtitle: String?,
        rating: Double?
    ) {
        // The image request runs again only when the URL differs from the one last bound, so
        // rebinding the same book does not reload its cover.
        if (this.coverUrl != coverUrl) {
            ImageLoader.loader.loadUrlPlain(
                glideRequests,
                coverUrl,
                itemView.findViewById(ResourceIds.image_view_cover)
            )
        }
        this.coverUrl = coverUrl

        val txtMainTitle = itemView.findViewById<TextView>(ResourceIds.text_main_title)
        val txtTitle = itemView.findViewById<TextView>(ResourceIds.text_title)
        // Both title views show the same title, and each one is written only when its text
        // differs, so rebinding "Emma" over "Emma" changes neither view.
        if (txtMainTitle.text != title)
            txtMainTitle.text = title
        if (txtTitle.text != title)
            txtTitle.text = title

        val txtSubTitle = itemView.findViewById<TextView>(ResourceIds.text_subtitle)
        if (txtSubTitle.text != subtitle)
            txtSubTitle.text = subtitle

        updateRating(rating)
    }

    private fun updateRating(rating: Double?) {
        // The same rating as last time, null to null included, returns here, so a first bind with
        // null leaves the bar as the layout defines it.
        if (this.rating == rating)
            return
        this.rating = rating

        // Only positive ratings are shown; for example, 4.5 sets the bar to 4.5f. A null, zero or
        // negative rating makes the bar invisible, and it still keeps its space.
        if (rating != null && rating > 0) {
            itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).makeVisible()
            itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).rating = rating.toFloat()
        } else {
            itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).makeInvisible()
        }
    }
}
