/*
 * Builds the list row shown in the request detail list when a request has no comments, inflating a
 * dedicated layout and attaching nothing to it.
 */
package com.dravemex.book2.screen.bookRequest.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R

class CommentEmptyViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {

    companion object {
        fun create(parent: ViewGroup): CommentEmptyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_holder_request_detail_comment_empty, parent, false)

            return CommentEmptyViewHolder(view)
        }
    }
}
