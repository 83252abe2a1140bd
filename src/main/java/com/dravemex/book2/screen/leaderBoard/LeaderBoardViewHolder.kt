/*
 * Binds one ListenerLeaderBoard entry into an inflated row and reports clicks on it. create
 * inflates the layout and builds the holder, bind fills the rank, name, initials, book count,
 * duration and avatar, and the click handler sends the last bound entry and the row's layout
 * position to the ItemClickListener.
 */
package com.dravemex.book2.screen.leaderBoard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.ext.formatDuration
import com.dravemex.book2.common.ext.getInitials
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.ListenerLeaderBoard

class LeaderBoardViewHolder(
    parent: View,
    private val glide: ImageRequestManager,
    val onItemClickListener: ItemClickListener
) : RecyclerView.ViewHolder(parent) {

    /**
     * Holds the last bound entry so the click handler can report it; it stays null until bind
     * runs.
     */
    private var item: ListenerLeaderBoard? = null

    init {
        // The listener is set once, when the holder is built, so a reused holder reports whichever
        // entry was bound to it most recently.
        itemView.rootView.setOnClickListener { onItemViewClick(it) }
    }

    fun bind(entry: ListenerLeaderBoard) {
        item = entry
        itemView.findViewById<TextView>(R.id.tv_top_number).text = "${entry.position}."
        itemView.findViewById<TextView>(R.id.tv_name).text = entry.user.displayName
        itemView.findViewById<TextView>(R.id.tv_initials).text =
            entry.user.displayName.getInitials()
        // Only counts above 1 get the plural label, so 1 shows "1 book" and 3 shows "3 books".
        itemView.findViewById<TextView>(R.id.tv_total_book).text = if (entry.bookListened > 1) {
            "${entry.bookListened} books"
        } else {
            "${entry.bookListened} book"
        }
        // totalDuration is divided by 1000 before it is formatted, so 90000 reaches formatDuration
        // as 90.
        itemView.findViewById<TextView>(R.id.tv_audio_duration).text =
            entry.totalDuration.div(1000).formatDuration()
        ImageLoader.loadUrl(
            glide, entry.user.avatar,
            itemView.findViewById(R.id.iv_avatar),
        )
        // Positions 1 and 2 get their own ring drawables; position 3 and every later position
        // share the third one.
        itemView.findViewById<ImageView>(R.id.iv_avatar).background = ContextCompat.getDrawable(
            itemView.context,
            when (entry.position) {
                1 -> R.drawable.background_circle_stroke_1st
                2 -> R.drawable.background_circle_stroke_2nd
                else -> R.drawable.background_circle_stroke_3rd
            }
        )

    }

    companion object {

        fun create(
            parent: ViewGroup,
            glide: ImageRequestManager,
            onItemClickListener: ItemClickListener
        ): LeaderBoardViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.view_holder_listener_leader_board, parent, false)
            return LeaderBoardViewHolder(
                view,
                glide,
                onItemClickListener
            )
        }

        /**
         * The position is read when the click happens, not when the row is bound, so it matches
         * the row's current place in the layout.
         */
        private fun LeaderBoardViewHolder.onItemViewClick(view: View) {
            val item = item
            val position = layoutPosition
            onItemClickListener.onItemClick(position = position, item = item)
        }
    }

}
