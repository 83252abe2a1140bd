/*
 * Shows a home section header with a title and up to three user slots, and hides the whole
 * container when the item has no users. bind stores the item first, so the title and "more"
 * listeners set in init report whichever item was bound last. bind then calls bindUser for each
 * slot and passes null for slots past the end of the list, so a row reused from a longer list does
 * not keep stale users.
 */
package com.dravemex.book2.screen.main.discovery.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.getInitials
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.repository.model.User

class HomeSectionTopViewHolder(itemView: View,
                               private val glideRequests: ImageRequestManager,
                               onItemClickListener: ItemClickListener) :
        RecyclerView.ViewHolder(itemView) {

    /**
     * Last item passed to bind, read by both click handlers at tap time. It can be null.
     */
    private var homeItem: HomeItem? = null

    init {
        itemView.findViewById<TextView>(ResourceIds.text_title).setOnClickListener {
            onItemClickListener.onItemClick(400, item = homeItem)
        }

        // The "more" icon sends the same call as the title.
        itemView.findViewById<ImageView>(ResourceIds.image_more).setOnClickListener {
            onItemClickListener.onItemClick(400, item = homeItem)
        }
    }

    // Binds the user shown in slot [index] (0..2); a missing user hides that slot.
    private fun bindUser(index: Int, user: User?) {
        // An index outside 0..2 returns here before any view changes, so the null branches of the
        // later lookups are never reached.
        val userView = when (index) {
            0 -> itemView.findViewById<ConstraintLayout>(ResourceIds.layout_user_first)
            1 -> itemView.findViewById<ConstraintLayout>(ResourceIds.layout_user_second)
            2 -> itemView.findViewById<ConstraintLayout>(ResourceIds.layout_user_third)
            else -> return
        }

        if (user == null) {
            userView.makeGone()
            return
        }

        // The slot is shown again here because a recycled row may have hidden it on an earlier
        // bind.
        userView.makeVisible()

        val userName = when (index) {
            0 -> itemView.findViewById<TextView>(ResourceIds.text_user_name_first)
            1 -> itemView.findViewById<TextView>(ResourceIds.text_user_name_second)
            2 -> itemView.findViewById<TextView>(ResourceIds.text_user_name_third)
            else -> null
        }

        userName?.text = user.displayName

        val userInitials = when (index) {
            0 -> itemView.findViewById<TextView>(ResourceIds.text_user_initials_first)
            1 -> itemView.findViewById<TextView>(ResourceIds.text_user_initials_second)
            2 -> itemView.findViewById<TextView>(ResourceIds.text_user_initials_third)
            else -> null
        }

        // A null displayName clears the initials text, so the previous user's initials are not
        // left in place.
        userInitials?.text = user.displayName?.getInitials()

        val avatarView = when (index) {
            0 -> itemView.findViewById<ImageView>(ResourceIds.image_user_avatar_first)
            1 -> itemView.findViewById<ImageView>(ResourceIds.image_user_avatar_second)
            2 -> itemView.findViewById<ImageView>(ResourceIds.image_user_avatar_third)
            else -> null
        }

        avatarView?.run {
            ImageLoader.loadUrlAlternate(glideRequests, user.avatar, this)
        }
    }

    fun bind(homeItem: HomeItem?) {
        this.homeItem = homeItem

        val users = homeItem?.users

        // A null item or an empty list hides the container and leaves the slots as they were.
        // After this check, users is known to be non-null.
        if (users.isNullOrEmpty()) {
            itemView.findViewById<RelativeLayout>(ResourceIds.layout_container).makeGone()
            return
        } else {
            itemView.findViewById<RelativeLayout>(ResourceIds.layout_container).makeVisible()
        }

        // homeItem cannot be null here because users was read from it. For example, the title
        // Popular is shown as "Popular ›".
        itemView.findViewById<TextView>(ResourceIds.text_title).text = homeItem!!.title + " ›"

        // Example: with two users, slots 0 and 1 are bound and slot 2 is hidden. size > 0 always
        // holds after the empty check.
        val size = users.size
        if (size > 0) {
            bindUser(0, users.first())
        }
        if (size > 1) {
            bindUser(1, users[1])
        } else {
            bindUser(1, null)
        }

        if (size > 2) {
            bindUser(2, users[2])
        } else {
            bindUser(2, null)
        }
    }

    companion object FACTORY {

        fun create(parent: ViewGroup,
                   glideRequests: ImageRequestManager,
                   onItemClickListener: ItemClickListener): HomeSectionTopViewHolder {
            // attachToRoot is false because the RecyclerView adds the view itself. parent only
            // supplies the layout params.
            val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.view_holder_home_section_top_listener, parent, false)

            return HomeSectionTopViewHolder(view, glideRequests, onItemClickListener)
        }
    }
}
