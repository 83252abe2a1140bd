package com.dravemex.book2.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link RequestManager} subclass that creates {@link ImageRequestBuilder} requests
 * and stores its request options as {@link ImageOptions}.
 */
@SuppressWarnings({ "unused", "CheckResult" })
public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(Glide glide, Lifecycle lifecycle,
            RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    // The casts in asBitmap, asDrawable, loadUrl and loadResource succeed only if the base methods build their
    // requests through as, which creates ImageRequestBuilder.
    @Override
    @NonNull
    @CheckResult
    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestBuilder<Drawable> asDrawable() {
        return (ImageRequestBuilder<Drawable>) super.asDrawable();
    }

    @NonNull
    public ImageRequestBuilder<Drawable> loadUrl(@Nullable String url) {
        return (ImageRequestBuilder<Drawable>) super.load(url);
    }

    @NonNull
    public ImageRequestBuilder<Drawable> loadResource(@Nullable Integer resourceId) {
        return (ImageRequestBuilder<Drawable>) super.load(resourceId);
    }

    // This method always creates a new ImageRequestBuilder bound to this manager, whatever
    // resource class is passed.
    @Override
    @NonNull
    @CheckResult
    public <ResourceType> ImageRequestBuilder<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        return new ImageRequestBuilder<>(glide, this, resourceClass, context);
    }

    // After this method, the options handed to the base setRequestOptions are always an ImageOptions. Any other
    // RequestOptions is copied into a fresh ImageOptions, and that copy is stored instead of the
    // caller's object.
    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        if (options instanceof ImageOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new ImageOptions().apply(options));
        }
    }

    // This method hands options to the base method and returns this manager for chaining. It is
    // synchronized on this manager.
    @Override
    @NonNull
    public synchronized ImageRequestManager applyDefaultRequestOptions(
            RequestOptions options) {
        super.applyDefaultRequestOptions(options);
        return this;
    }
}
