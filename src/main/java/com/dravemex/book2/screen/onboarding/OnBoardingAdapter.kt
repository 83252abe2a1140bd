/*
 * Supplies the onboarding pages, pairing each drawable with the title/message map at the same
 * position. The page count comes from imageIds alone. If texts has fewer than four entries,
 * binding a later page throws IndexOutOfBoundsException.
 */
package com.dravemex.book2.screen.onboarding

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.image.ImageRequestManager

class OnBoardingAdapter(private val glide: ImageRequestManager, private val texts: List<Map<String, String>>) : RecyclerView.Adapter<OnBoardingViewHolder>() {

    private val imageIds =
        arrayListOf(R.drawable.onboarding_1, R.drawable.onboarding_2, R.drawable.onboarding_3, R.drawable.onboarding_4)

    override fun onBindViewHolder(holder: OnBoardingViewHolder, position: Int) {
        holder.bind(imageIds[position], texts[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnBoardingViewHolder {
        // Every page shares one layout, so viewType is ignored.
        return OnBoardingViewHolder.Factory.create(parent, glide)
    }

    override fun getItemCount(): Int {
        return imageIds.size
    }
}
