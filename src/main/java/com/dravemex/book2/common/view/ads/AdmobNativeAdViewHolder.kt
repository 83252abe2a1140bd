/*
 * Wraps an inflated ad row for a RecyclerView and forwards each bound ad to the AdmobNativeAdView
 * inside it.
 */
package com.dravemex.book2.common.view.ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.openfreebooks.audiobooks.R

class AdmobNativeAdViewHolder(container: View) :
    RecyclerView.ViewHolder(container) {

    companion object factory {
        /**
         * Inflates with attachToRoot false, because RecyclerView adds the item view to the parent
         * itself.
         */
        fun create(parent: ViewGroup, layoutResource: Int): AdmobNativeAdViewHolder {
            return AdmobNativeAdViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    layoutResource,
                    parent,
                    false
                )
            )
        }
    }

    /**
     * Skipped if the row lacks admob_native_ad_view_container; a null ad is still passed on and
     * hides that view.
     */
    fun bind(nativeAd: NativeAd?) {
        itemView.findViewById<AdmobNativeAdView>(R.id.admob_native_ad_view_container)
            ?.setNativeAd(nativeAd)
    }
}
