/*
 * Shows one AdMob native ad in a frame that inflates its own child layout. The constructor
 * inflates the layout, onFinishInflate caches the asset views in it, and setNativeAd fills them
 * from the ad, registers them with the inner NativeAdView and passes the ad on. A tag stored under
 * this view's id skips rebinding the same ad, and a null ad hides the frame.
 */
package com.dravemex.book2.common.view.ads

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.AttrIds
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible

class AdmobNativeAdView : FrameLayout {

    private var adView: NativeAdView? = null
    private var headlineView: TextView? = null
    private var bodyView: TextView? = null
    private var ctaView: TextView? = null
    private var priceView: TextView? = null
    private var secondaryView: TextView? = null
    private var iconView: ImageView? = null
    private var ratingBar: AppCompatRatingBar? = null
    private var mediaView: MediaView? = null

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflateLayout(context, attributeSet)
    }

    /**
     * Inflates the layout named by the first attribute of AttrIds.styleableIds, defaulting to
     * ads_placer_google_book_list, as a child of this frame after clearing any old children. A
     * failure is printed rather than thrown, and the typed array is recycled either way.
     */
    private fun inflateLayout(context: Context, attributeSet: AttributeSet) {
        removeAllViews()
        var typedArray: TypedArray? = null
        try {
            typedArray = context.theme.obtainStyledAttributes(
                attributeSet,
                AttrIds.styleableIds,
                0,
                0
            )
            val layout = typedArray.getResourceId(
                0,
                R.layout.ads_placer_google_book_list
            )
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                layout,
                this@AdmobNativeAdView
            )
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            typedArray?.recycle()
        }
    }

    /**
     * Runs once XML inflation ends, after inflateLayout has added the children, so these lookups
     * can find them; an id absent from the chosen layout leaves its field null.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        adView = findViewById(R.id.admob_native_ad_view)
        headlineView = findViewById(R.id.primary)
        bodyView = findViewById(R.id.body)
        ctaView = findViewById(R.id.cta)
        priceView = findViewById(R.id.price)
        secondaryView = findViewById(R.id.secondary)
        iconView = findViewById(org.fbreader.common.R.id.icon)
        ratingBar = findViewById(R.id.rating_bar)
        mediaView = findViewById(R.id.media_view)
        mediaView?.setOnHierarchyChangeListener(ChildHierarchyListener())
    }

    /**
     * Turns on adjustViewBounds for each ImageView the MediaView adds, so the image's bounds
     * follow its drawable's aspect ratio instead of stretching.
     */
    private class ChildHierarchyListener : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(viewGroup: View?, view: View?) {
            (view as? ImageView)?.adjustViewBounds = true
        }

        override fun onChildViewRemoved(viewGroup: View?, view: View?) {}

    }

    fun setNativeAd(nativeAd: NativeAd?) {
        if (nativeAd == null) {
            makeGone()
            return
        }

        makeVisible()

        try {
            // Keyed by hash code plus toString, so binding the same ad again finds its tag under
            // this view's id and returns before touching any view. If tagging throws, binding goes
            // on.
            val tagText = "${nativeAd.hashCode()}$nativeAd"
            if (tagText.isBlank() || getTag(id) != tagText) {//Assign new tag
                setTag(id, tagText)
            } else {
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        adView?.iconView = iconView
        adView?.mediaView = mediaView
        adView?.bodyView = bodyView
        adView?.callToActionView = ctaView
        adView?.headlineView = headlineView

        headlineView?.text = nativeAd.headline
        iconView?.setImageDrawable(nativeAd.icon?.drawable)

        bodyView?.text = nativeAd.body
        ctaView?.text = nativeAd.callToAction

        // A rating of 4.5 shows the bar at 4.5; a rating of 0 or below, or none at all, hides it.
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
            // The comparison ignores case, so "FREE" or "Free" hides the price just as a blank one
            // does.
            if (it.isBlank() || it.lowercase() == "free") {
                priceView?.makeGone()
            } else {
                priceView?.makeVisible()
                priceView?.text = nativeAd.price
            }
        } ?: run {
            priceView?.makeGone()
        }

        // A non-blank store takes the secondary line as the store view; failing that, a non-blank
        // advertiser takes it as the advertiser view.
        nativeAd.store?.let {
            if (it.isBlank()) {
                nativeAd.advertiser?.let {
                    if (it.isNotBlank()) {
                        adView?.advertiserView = secondaryView
                        secondaryView?.text = nativeAd.advertiser
                    }
                }
            } else {
                adView?.storeView = secondaryView
                secondaryView?.text = nativeAd.store
            }
        } ?: run {
            nativeAd.advertiser?.let {
                if (it.isNotBlank()) {
                    adView?.advertiserView = secondaryView
                    secondaryView?.text = nativeAd.advertiser
                }
            }
        }

        (mediaView as? NativeAdBaseMediaView)?.setAspectRatio(nativeAd.mediaContent?.aspectRatio)

        // Called after the asset views are assigned, so the ad is attached with them in place.
        adView?.setNativeAd(nativeAd)
        adView?.makeVisible()
    }
}
