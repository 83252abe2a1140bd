/*
 * Shows a book's rating summary: the average value on a rating bar and as text, the number of
 * ratings, and one progress bar per star level filled with that level's share of all ratings. A
 * null rating swaps the summary for an empty-state message. Taps on the rate image go to the item
 * click listener.
 */
package com.dravemex.book2.screen.bookDetail.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Rating
import java.text.NumberFormat
import java.util.Locale

class RatingReviewViewHolder(
    parent: View,
    private val onItemClickListener: ItemClickListener
) : RecyclerView.ViewHolder(parent) {
    companion object factory {
        /**
         * Inflates the rating layout unattached so RecyclerView can add it.
         */
        fun create(parent: ViewGroup, onItemClickListener: ItemClickListener): RatingReviewViewHolder {
            return RatingReviewViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_book_detail_rating_review, parent, false),
                onItemClickListener
            )
        }
    }

    private var rating: Rating? = null

    /**
     * A tap on the rate image is reported as typeRating with the image's view id.
     */
    init {
        itemView.findViewById<ImageView>(ResourceIds.image_view_rate).setOnClickListener {
            onItemClickListener.onItemClick(DetailViewType.typeRating, it.id)
        }
    }

    fun bindRating(rating: Rating?) {
        // Null means there is no rating data: the summary is hidden and the empty-state text is
        // shown.
        if (rating == null) {
            itemView.findViewById<ConstraintLayout>(ResourceIds.layout_rating_review).makeGone()
            itemView.findViewById<TextView>(ResourceIds.text_view_empty_state).makeVisible()
            return
        } else if (rating == this.rating) {
            return
        }

        // Reverses the empty state, because the same holder may have shown it for an earlier row.
        itemView.findViewById<ConstraintLayout>(ResourceIds.layout_rating_review).makeVisible()
        itemView.findViewById<TextView>(ResourceIds.text_view_empty_state).makeGone()

        // The bar is written only when its value differs, which avoids a redundant update.
        if (itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).rating != rating.value.toFloat()) {
            itemView.findViewById<AppCompatRatingBar>(ResourceIds.rating_bar).rating = rating.value.toFloat()
        }
        itemView.findViewById<TextView>(ResourceIds.text_view_rating).text = String.format(
            Locale.getDefault(),
            itemView.context.getString(R.string.rating_format),
            rating.value
        )
        // The plural string is used only above 1, so 0 and 1 use the singular; the count is
        // grouped in US style, so 12345 becomes 12,345 whatever the device locale.
        itemView.findViewById<TextView>(ResourceIds.text_view_rating_count).text = String.format(
            Locale.getDefault(), itemView.context.getString(
                if (rating.total > 1)
                    R.string.rates_count
                else
                    R.string.rate_count
            ),
            NumberFormat.getNumberInstance(Locale.US).format(rating.total)
        )
        // Each bar gets its star count as a truncated percent of the total: 3 of 8 gives 37.5,
        // shown as 37. The float conversion avoids integer division, which would give 0 for any
        // count below the total.
        itemView.findViewById<ProgressBar>(ResourceIds.progress_bar_star5)
            .setProgress((100f * (rating.star5.toFloat() / rating.total)).toInt())
        itemView.findViewById<ProgressBar>(ResourceIds.progress_bar_star4)
            .setProgress((100f * (rating.star4.toFloat() / rating.total)).toInt())
        itemView.findViewById<ProgressBar>(ResourceIds.progress_bar_star3)
            .setProgress((100f * (rating.star3.toFloat() / rating.total)).toInt())
        itemView.findViewById<ProgressBar>(ResourceIds.progress_bar_star2)
            .setProgress((100f * (rating.star2.toFloat() / rating.total)).toInt())
        itemView.findViewById<ProgressBar>(ResourceIds.progress_bar_star1)
            .setProgress((100f * (rating.star1.toFloat() / rating.total)).toInt())
    }
}
