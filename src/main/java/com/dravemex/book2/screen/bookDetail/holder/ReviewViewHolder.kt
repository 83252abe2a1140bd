/*
 * Shows the current user's own review slot on the book detail screen, in one of three states:
 * hidden, a prompt to write a review, or the user's review with name, date, text, rating and
 * avatar. Every user action is reported through the same click listener with type typeMeReview,
 * and the float argument tells the actions apart. A rating the user picks passes that rating, a
 * delete chosen from the popup menu passes -1F, and a tap while logged out or on the review label
 * passes 0F. bind caches the last review so that an equal review does not redraw the views.
 */
package com.dravemex.book2.screen.bookDetail.holder

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.ext.getInitials
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.util.FormatUtils
import com.dravemex.book2.repository.model.Review
import kotlinx.android.synthetic.main.view_holder_book_detail_me_review.view.*

class ReviewViewHolder(
    parent: View,
    private val glideRequests: ImageRequestManager,
    private val onItemClickListener: ItemClickListener
) : RecyclerView.ViewHolder(parent), View.OnClickListener {

    companion object factory {
        fun create(
            parent: ViewGroup,
            glideRequests: ImageRequestManager,
            onItemClickListener: ItemClickListener
        ): ReviewViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_book_detail_me_review, parent, false)
            return ReviewViewHolder(view, glideRequests, onItemClickListener)
        }
    }

    // Created on first menu use. Any non-null menu item reports -1F, and returning true marks the
    // click as handled.
    private val menuListener by lazy {
        PopupMenu.OnMenuItemClickListener { item ->
            item?.let { onItemClickListener.onItemClick(DetailViewType.typeMeReview, null, -1F, null) }
            true
        }
    }

    // The review bound last, compared with equals in bind. It is set to null when the slot shows
    // no review.
    private var review: Review? = null

    init {
        itemView.label_review_book.setOnClickListener(this)
        // Only changes made by the user are reported, so setting the rating in code during a bind
        // fires nothing.
        itemView.review_rating_bar.setOnRatingBarChangeListener { _, rating, fromUser ->
            if (fromUser) {
                onItemClickListener.onItemClick(DetailViewType.typeMeReview, null, rating, null)
            }
        }
        // When logged out, this returns true and consumes every touch, so the bar never changes.
        // On release it reports 0F and calls performClick instead. When logged in, it returns
        // false and the bar handles the touch.
        itemView.review_rating_bar.setOnTouchListener { view, event ->
            val isLoggedIn = SessionManager.isLoggedIn()
            if (event.action == MotionEvent.ACTION_UP && !isLoggedIn) {
                onItemClickListener.onItemClick(DetailViewType.typeMeReview, null, 0F, null)
                view.performClick()
            }
            !isLoggedIn
        }
        itemView.image_view_more.setOnClickListener {
            // display a menu when click button menu
            val view = this.itemView
            // Each tap builds a new popup anchored to the more button, with the shared
            // menuListener.
            PopupMenu(view.context, it).apply {
                setOnMenuItemClickListener(menuListener)
                inflate(R.menu.menu_delete)
                show()
            }
        }
    }

    // Prompt state: hides the menu button and review body, and shows the call-to-review texts.
    private fun showCallToReview() {
        itemView.image_view_more.makeGone()
        itemView.layout_review_content.makeGone()
        itemView.layout_call_to_review.makeVisible()

        itemView.label_your_review.text = itemView.context.getString(R.string.label_review_book)
        itemView.review_content.text = itemView.context.getString(R.string.label_hint_to_review_book)
    }

    // Own-review state: shows the menu button and review body, and fills them from the review,
    // where a null user leaves the name and initials empty.
    private fun bindOwnReview(review: Review) {
        itemView.image_view_more.makeVisible()
        itemView.layout_review_content.makeVisible()
        itemView.layout_call_to_review.makeGone()

        itemView.label_your_review.text = itemView.context.getString(R.string.label_your_review)
        itemView.review_content.text =
            itemView.context.getString(R.string.label_button_edit_your_review)

        itemView.your_name_text.text = review.user?.displayName
        itemView.your_name_initial.text = review.user?.displayName?.getInitials()
        itemView.your_review_ago_text.text =
            FormatUtils.formatDate(review.updated)

        // Blank or null content hides the text view instead of showing an empty line.
        if (review.content.isNullOrBlank()) {
            itemView.text_view_content.makeGone()
        } else {
            itemView.text_view_content.text = review.content
            itemView.text_view_content.makeVisible()
        }
        itemView.user_rating_bar.rating = review.rate
        ImageLoader
            .loadUrlAlternate(glideRequests, review.user?.avatar, itemView.your_avatar)
    }

    // A null review shows the prompt to a logged-out user and hides the whole slot for a logged-in
    // one. A non-null review is shown, and then the prompt or the user's review is drawn.
    fun bind(review: Review?) {
        if (review == null) {
            this.review = null
            if (!SessionManager.isLoggedIn()) {
                itemView.layout_content.makeVisible()
                showCallToReview()
            } else {
                itemView.layout_content.makeGone()
            }
            return
        }
        itemView.layout_content.makeVisible()

        // An equal review that is already bound skips rebinding. The null branch above clears this
        // cache, so a review bound after it is shown again.
        if (review == this.review) {
            return
        }
        this.review = review
        // a placeholder entry asks the user to write a review
        if (review.id == "can_review") {
            showCallToReview()
        } else {
            bindOwnReview(review)
        }
    }

    // Taps on the review label report that view's id, with 0F as the rating.
    override fun onClick(v: View?) {
        onItemClickListener.onItemClick(DetailViewType.typeMeReview, v?.id, 0F)
    }
}
