/*
 * A view holder for the load-more row, whose view is inflated from view_load_more.
 */
package com.dravemex.book2.common.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.openfreebooks.audiobooks.R

class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object factory {
        fun create(parent: ViewGroup): LoadMoreViewHolder {
            // Passing attachToRoot as false lets RecyclerView add the view itself, while the
            // parent still supplies the correct layout params.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.view_load_more, parent, false)
            return LoadMoreViewHolder(v)
        }
    }
}
