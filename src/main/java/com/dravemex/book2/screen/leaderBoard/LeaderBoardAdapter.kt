/*
 * Shows leaderboard entries in rows built by LeaderBoardViewHolder and leaves every other row to
 * BaseBookAdapter. A row is bound as a leaderboard row only when both its holder and its item have
 * the leaderboard types; otherwise the base adapter binds it.
 */
package com.dravemex.book2.screen.leaderBoard

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.booklist.BaseBookAdapter
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.ListenerLeaderBoard

class LeaderBoardAdapter(
    private val glide: ImageRequestManager,
    private val onItemClickListener: ItemClickListener
) : BaseBookAdapter(glide) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items.getOrNull(position)
        if (holder is LeaderBoardViewHolder && item is ListenerLeaderBoard) {
            holder.bind(item)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    /**
     * View type 1000 gets a LeaderBoardViewHolder that shares this adapter's image manager and
     * click listener; any other type is created by the base adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        1000 -> LeaderBoardViewHolder.create(
            parent,
            glide,
            onItemClickListener
        )
        else -> super.onCreateViewHolder(parent, viewType)
    }
}
