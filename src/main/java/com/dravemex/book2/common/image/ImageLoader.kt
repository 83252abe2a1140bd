package com.dravemex.book2.common.image

import android.widget.ImageView
import com.bumptech.glide.load.o.j_2
import com.bumptech.glide.load.q.d.z
import com.bumptech.glide.load.q.f.c
import com.bumptech.glide.r.h_2

class ImageLoader {
    companion object {
        /**
         * Null request manager or view makes every loader here a silent no-op; a null path is
         * still passed on.
         */
        fun loadUrl(requestManager: ImageRequestManager?, path: String?, imageView: ImageView?) {
            if (requestManager != null && imageView != null) {
                // Same chain as loadUrlPlain plus a(h_2.n0()); keep the two in step when changing
                // either.
                requestManager.loadUrl(path)
                    .M0()
                    .g(j_2.d)
                    .e0(true)
                    .f1(c.h())
                    .a(h_2.n0())
                    .z0(imageView)
            }
        }

        /**
         * Chain is identical to loadUrl; any change must be copied to keep both behaving alike.
         */
        fun loadUrlAlternate(requestManager: ImageRequestManager?, path: String?, imageView: ImageView?) {
            if (requestManager != null && imageView != null) {
                requestManager.loadUrl(path)
                    .M0()
                    .g(j_2.d)
                    .e0(true)
                    .f1(c.h())
                    .a(h_2.n0())
                    .z0(imageView)
            }
        }

        /**
         * Unlike the URL loaders, a resource id of zero is not filtered and still reaches
         * loadResource.
         */
        fun loadResource(requestManager: ImageRequestManager?, resourceId: Int, imageView: ImageView?) {
            if (requestManager != null && imageView != null) {
                requestManager.loadResource(resourceId)
                    .M0()
                    .g(j_2.d)
                    .e0(true)
                    .f1(c.h())
                    .z0(imageView)
            }
        }

        fun loadUrlPlain(requestManager: ImageRequestManager?, path: String?, imageView: ImageView?) {
            if (requestManager != null && imageView != null) {
                requestManager.loadUrl(path)
                    .M0()
                    .g(j_2.d)
                    .e0(true)
                    .f1(c.h())
                    .z0(imageView)
            }
        }

        /**
         * radius goes straight into z; this is the only loader that adds f0 to the chain.
         */
        fun loadUrlWithTransform(requestManager: ImageRequestManager?, path: String?, radius: Int, imageView: ImageView?) {
            if (requestManager != null && imageView != null) {
                requestManager.loadUrl(path)
                    .M0()
                    .g(j_2.d)
                    .e0(true)
                    .f1(c.h())
                    .f0(z(radius))
                    .z0(imageView)
            }
        }

        /**
         * The only loader that skips M0 and also returns early when resourceObject is null.
         */
        fun loadResourceObject(requestManager: ImageRequestManager?, resourceObject: Int?, imageView: ImageView?) {
            if (requestManager != null && imageView != null && resourceObject != null) {
                requestManager.loadResource(resourceObject)
                    .g(j_2.d)
                    .e0(true)
                    .f1(c.h())
                    .z0(imageView)
            }
        }
    }
}
