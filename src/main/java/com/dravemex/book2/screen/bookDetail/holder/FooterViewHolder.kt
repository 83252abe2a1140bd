/*
 * A holder for the detail list's footer row: it only inflates its layout and has no binding or
 * click handling.
 */
package com.dravemex.book2.screen.bookDetail.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R

class FooterViewHolder(parent: View, itemType: Int = DetailViewType.typeFooter) : RecyclerView.ViewHolder(parent){
    companion object factory {
        fun create(
            parent: ViewGroup
        ): FooterViewHolder = FooterViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.view_holder_book_detail_footer, parent, false)
        )
    }
}
