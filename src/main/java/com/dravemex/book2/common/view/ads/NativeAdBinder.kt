/*
 * Fills an already inflated native ad layout held by its container. The constructor looks up the
 * asset views once and registers the fixed ones with the NativeAdView; bindNativeAd then writes
 * each new ad's fields into them and can be called again. It keeps no tag, so every call rebinds,
 * and a null ad hides only the inner ad view, not the container.
 */
package com.dravemex.book2.common.view.ads

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible

class NativeAdBinder(private val container: View) {

    private var nativeAdView: NativeAdView? = null
    private var headlineView: TextView? = null
    private var bodyView: TextView? = null
    private var ctaView: TextView? = null
    private var priceView: TextView? = null
    private var secondaryView: TextView? = null
    private var iconView: ImageView? = null
    private var ratingBar: AppCompatRatingBar? = null
    private var mediaView: MediaView? = null

    /**
     * Registration happens once here, before any ad is bound. The store and advertiser views are
     * chosen per ad in bindNativeAd because they share one TextView.
     */
    init {
        nativeAdView = container.findViewById(R.id.admob_native_ad_view)
        headlineView = container.findViewById(R.id.primary)
        bodyView = container.findViewById(R.id.body)
        ctaView = container.findViewById(R.id.cta)
        priceView = container.findViewById(R.id.price)
        secondaryView = container.findViewById(R.id.secondary)
        iconView = container.findViewById(org.fbreader.common.R.id.icon)
        ratingBar = container.findViewById(R.id.rating_bar)
        mediaView = container.findViewById(R.id.media_view)
        nativeAdView?.iconView = iconView
        nativeAdView?.mediaView = mediaView
        nativeAdView?.bodyView = bodyView
        nativeAdView?.callToActionView = ctaView
        nativeAdView?.headlineView = headlineView
        mediaView?.setOnHierarchyChangeListener(NativeAdBinderChildListener())
    }

    /**
     * Turns on adjustViewBounds for ImageView children the MediaView adds, so they follow the
     * drawable's aspect ratio.
     */
    private class NativeAdBinderChildListener : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(viewGroup: View?, view: View?) {
            (view as? ImageView)?.adjustViewBounds = true
        }

        override fun onChildViewRemoved(viewGroup: View?, view: View?) {}

    }

    fun bindNativeAd(nativeAd: NativeAd?) {
        if (nativeAd == null) {
            nativeAdView?.makeGone()
            return
        }

        container.makeVisible()
        nativeAdView?.makeVisible()

        headlineView?.text = nativeAd.headline
        iconView?.setImageDrawable(nativeAd.icon?.drawable)

        bodyView?.text = nativeAd.body
        ctaView?.text = nativeAd.callToAction

        // For example, 3.0 shows the bar at 3.0; 0, a negative value or a missing rating hides it.
        nativeAd.starRating?.let {
            if (it > 0) {
                ratingBar?.makeVisible()
                ratingBar?.rating = it.toFloat()
            } else {
                ratingBar?.makeGone()
            }
        } ?: run {
            ratingBar?.makeGone()
        }

        nativeAd.price?.let {
            // "Free" in any case, or a blank string, hides the price.
            if (it.isBlank() || it.lowercase() == "free") {
                priceView?.makeGone()
            } else {
                priceView?.makeVisible()
                priceView?.text = nativeAd.price
            }
        } ?: run {
            priceView?.makeGone()
        }

        // A non-blank store wins over the advertiser for the secondary line; with neither it stays
        // empty.
        nativeAdView?.storeView = null
        // Both registrations and the text are cleared first, so when this binder is reused a store
        // or advertiser from the previous ad does not remain on the secondary line.
        nativeAdView?.advertiserView = null
        secondaryView?.text = null
        // For example, a blank store with a non-blank advertiser makes the line the advertiser
        // view; a null store takes the same fallback path.
        nativeAd.store?.let {
            if (it.isBlank()) {
                nativeAd.advertiser?.let {
                    if (it.isNotBlank()) {
                        nativeAdView?.advertiserView = secondaryView
                        secondaryView?.text = nativeAd.advertiser
                    }
                }
            } else {
                nativeAdView?.storeView = secondaryView
                secondaryView?.text = nativeAd.store
            }
        } ?: run {
            nativeAd.advertiser?.let {
                if (it.isNotBlank()) {
                    nativeAdView?.advertiserView = secondaryView
                    secondaryView?.text = nativeAd.advertiser
                }
            }
        }

        (mediaView as? NativeAdBaseMediaView)?.setAspectRatio(nativeAd.mediaContent?.aspectRatio)

        // Called last, after all asset views are set, so the ad is attached with the final
        // registrations, including the store or advertiser choice made above.
        nativeAdView?.setNativeAd(nativeAd)
    }
}
