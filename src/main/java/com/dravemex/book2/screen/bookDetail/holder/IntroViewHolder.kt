/*
 * A detail row that renders a book's description as HTML and reports taps on the text.
 * setDescription() caches the last text and returns early when the text is unchanged. A null or
 * blank description hides the whole intro container. Any other text shows the container and sets
 * the parsed HTML. Clicks send typeIntro with the tapped view's id.
 */
package com.dravemex.book2.screen.bookDetail.holder

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.listener.ItemClickListener

class IntroViewHolder(
    parent: View,
    private val onItemClickListener: ItemClickListener
) :
    RecyclerView.ViewHolder(parent), View.OnClickListener {
    companion object factory {
        fun create(parent: ViewGroup, onItemClickListener: ItemClickListener): IntroViewHolder =
            IntroViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_book_detail_intro, parent, false),
                onItemClickListener
            )
    }

    /**
     * Last description set; it starts as null, so a first call with null returns early and leaves
     * the container as the layout inflated it.
     */
    private var description: String? = null

    init {
        itemView.findViewById<TextView>(ResourceIds.tvDescription).setOnClickListener(this)
    }

    fun setDescription(descriptionTxt: String?) {
        if (description == descriptionTxt) return
        description = descriptionTxt
        // Whitespace-only text such as "   " counts as blank and hides the container.
        if (descriptionTxt == null || descriptionTxt.isBlank()) {
            itemView.findViewById<RelativeLayout>(ResourceIds.clIntro).makeGone()
        } else {
            itemView.findViewById<RelativeLayout>(ResourceIds.clIntro).makeVisible()
            // On API 24 (N) and above the overload taking a mode flag is used; older devices only
            // offer the single-argument form.
            itemView.findViewById<TextView>(ResourceIds.tvDescription).text = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Html.fromHtml(
                    descriptionTxt,
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                Html.fromHtml(descriptionTxt)
            }
        }
    }

    /**
     * Only the description text view is registered with this listener, so view?.id here is that
     * view's id.
     */
    override fun onClick(view: View?) {
        onItemClickListener.onItemClick(
            DetailViewType.typeIntro, (view?.id)
        )
    }
}
