/*
 * Inflates one onboarding page through Factory.create and fills it on bind. Binding loads the
 * drawable through ImageLoader.loader with the request manager handed in by the adapter, then sets
 * the title and message from the page's map.
 */
package com.dravemex.book2.screen.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager

class OnBoardingViewHolder(
    parent: View,
    private val glide: ImageRequestManager
) : RecyclerView.ViewHolder(parent) {

    fun bind(imageRes: Int, text: Map<String, String>) {
        // The drawable goes through the shared loader rather than being set directly, so that it
        // is handled by the activity's request manager.
        ImageLoader.loader.loadResource(
            glide, imageRes,
            itemView.findViewById<ImageView>(ResourceIds.image_view_onboarding)
        )
        // A missing "title" or "message" key yields null, which TextView shows as empty text.
        itemView.findViewById<TextView>(ResourceIds.text_view_title).text = text["title"]
        itemView.findViewById<TextView>(ResourceIds.text_view_message).text = text["message"]
    }

    companion object Factory {
        fun create(parent: ViewGroup, glide: ImageRequestManager): OnBoardingViewHolder {
            // attachToRoot is false because RecyclerView adds the holder's view to the parent
            // itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_onboarding_item, parent, false)
            return OnBoardingViewHolder(view, glide)
        }
    }
}
