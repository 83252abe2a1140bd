/*
 * Static helpers that load a URL or resource ID into an ImageView through an ImageRequestManager,
 * all building one base Glide chain: center crop, no disk cache, memory cache skipped and a
 * cross-fade. The variants differ only at the end of the chain: a circle crop, rounded corners, or
 * nothing, and one also drops the center crop. Each helper does nothing when the request manager
 * or the view is null, so a caller gets no sign that a load was skipped. Because both caches are
 * bypassed, every call loads and decodes the source again.
 */
package com.dravemex.book2.common.image

import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class ImageLoader {
    /**
     * A named companion, so Kotlin callers write ImageLoader.loadUrl(...) while Java callers go
     * through ImageLoader.loader.loadUrl(...).
     */
    companion object loader {
        fun loadUrl(requestManager: ImageRequestManager?, path: String?, imageView: ImageView?) {
            // Only the manager and the view are checked; a null path is passed on, and what it
            // loads is decided by ImageRequestManager.loadUrl.
            if (requestManager != null && imageView != null) {
                // Same chain as loadUrlPlain plus circleCropTransform(); keep the two in step when changing
                // either.
                requestManager.loadUrl(path)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageView)
            }
        }

        /**
         * Builds exactly the same chain as loadUrl, circle crop included, but as separate code, so
         * an edit to one does not reach the other.
         */
        fun loadUrlAlternate(requestManager: ImageRequestManager?, path: String?, imageView: ImageView?) {
            if (requestManager != null && imageView != null) {
                requestManager.loadUrl(path)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageView)
            }
        }

        /**
         * The resource-ID counterpart of loadUrlPlain's chain; resourceId is not checked, so 0 or
         * an unknown ID reaches the request manager unchanged.
         */
        fun loadResource(requestManager: ImageRequestManager?, resourceId: Int, imageView: ImageView?) {
            if (requestManager != null && imageView != null) {
                requestManager.loadResource(resourceId)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
            }
        }

        fun loadUrlPlain(requestManager: ImageRequestManager?, path: String?, imageView: ImageView?) {
            if (requestManager != null && imageView != null) {
                requestManager.loadUrl(path)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
            }
        }

        /**
         * radius goes straight into RoundedCorners; this is the only loader that adds transform to the chain.
         */
        fun loadUrlWithTransform(requestManager: ImageRequestManager?, path: String?, radius: Int, imageView: ImageView?) {
            if (requestManager != null && imageView != null) {
                requestManager.loadUrl(path)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .transform(RoundedCorners(radius))
                    .into(imageView)
            }
        }

        /**
         * The only loader that skips centerCrop and also returns early when resourceObject is null.
         */
        fun loadResourceObject(requestManager: ImageRequestManager?, resourceObject: Int?, imageView: ImageView?) {
            // Checking resourceObject here also smart-casts it from Int? to Int, which is what
            // allows it to be passed to loadResource.
            if (requestManager != null && imageView != null && resourceObject != null) {
                requestManager.loadResource(resourceObject)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
            }
        }
    }
}
