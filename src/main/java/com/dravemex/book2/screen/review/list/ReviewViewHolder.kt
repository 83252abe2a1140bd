/*
 * Inflates and fills one review row: avatar, name with initials, star rating, formatted date and
 * text. create inflates the row without attaching it to the parent. bind compares each field with
 * the review kept from the previous bind, because RecyclerView reuses a holder for different
 * positions.
 */
package com.dravemex.book2.screen.review.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.ext.getInitials
import com.dravemex.book2.util.FormatUtils
import com.dravemex.book2.repository.model.Review

class ReviewViewHolder(parent: View, private val glide: ImageRequestManager) :
    RecyclerView.ViewHolder(parent) {
    companion object ReviewViewHolderFactory {
        fun create(parent: ViewGroup, glide: ImageRequestManager): ReviewViewHolder {
            return ReviewViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_review_item, parent, false),
                glide
            )
        }
    }

    /**
     * Null until the first bind, so a field whose new value is null is skipped then, because null
     * equals the missing previous value.
     */
    private var review: Review? = null

    // Only views whose data changed since the last bind are updated
    fun bind(newReview: Review?) {
        // A null review leaves the row showing whatever was bound before.
        if (newReview == null) return
        if (review?.user?.avatar != newReview.user?.avatar) ImageLoader.loadUrlAlternate(
            glide, newReview.user?.avatar, itemView.findViewById<ImageView>(ResourceIds.imageViewAvatar)
        )
        if (review?.user?.displayName != newReview.user?.displayName) {
            itemView.findViewById<TextView>(ResourceIds.textViewName).text = newReview.user?.displayName
            // Initials come from the same display name and change together with it.
            itemView.findViewById<TextView>(ResourceIds.textViewInitials).text = newReview.user?.displayName?.getInitials()
        }
        if (review?.rate != newReview.rate) itemView.findViewById<AppCompatRatingBar>(ResourceIds.ratingBar).rating =
            newReview.rate
        if (review?.updated != newReview.updated) itemView.findViewById<TextView>(ResourceIds.textViewDate).text =
            FormatUtils.formatDate(newReview.updated)
        if (review?.content != newReview.content) itemView.findViewById<TextView>(ResourceIds.textViewContent).text =
            newReview.content
        // Stored after the updates so the next bind compares against what is now on screen.
        review = newReview
    }
}
