/*
 * Narrows the return type of inherited RequestOptions setters to ImageOptions, so a chain of
 * option calls keeps this type. Most methods delegate to the base method and cast what it returns;
 * the cast holds only while that object's runtime class is ImageOptions, and otherwise a
 * ClassCastException is thrown. ImageRequestManager.setRequestOptions calls apply on a fresh
 * instance, which is how options of another class become this type.
 */
package com.dravemex.book2.common.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link RequestOptions} subclass whose methods return this type for chaining.
 */
@SuppressWarnings({ "unused", "CheckResult" })
public final class ImageOptions extends RequestOptions implements Cloneable {
    // Merges the other options into these through the base method; ImageRequestManager uses this
    // to copy any RequestOptions into a new ImageOptions.
    @Override
    @NonNull
    public ImageOptions apply(@NonNull BaseRequestOptions<?> other) {
        return (ImageOptions) super.apply(other);
    }

    @Override
    @NonNull
    public ImageOptions autoClone() {
        return (ImageOptions) super.autoClone();
    }

    @Override
    @NonNull
    public ImageOptions circleCrop() {
        return (ImageOptions) super.circleCrop();
    }

    @Override
    public ImageOptions optionalCenterCrop() {
        return (ImageOptions) super.optionalCenterCrop();
    }

    @Override
    public ImageOptions optionalCenterInside() {
        return (ImageOptions) super.optionalCenterInside();
    }

    @Override
    public ImageOptions optionalFitCenter() {
        return (ImageOptions) super.optionalFitCenter();
    }

    // Passes the target width and height straight to the base; no range check is done here.
    @Override
    @NonNull
    public ImageOptions override(int overrideWidth, int overrideHeight) {
        return (ImageOptions) super.override(overrideWidth, overrideHeight);
    }

    // This return type lets callers copy options without a cast of their own; the copy is an
    // ImageOptions only if the base clone keeps the runtime class.
    @Override
    @NonNull
    public ImageOptions clone() {
        return (ImageOptions) super.clone();
    }

    @Override
    @NonNull
    public ImageOptions fallback(int resourceId) {
        return (ImageOptions) super.fallback(resourceId);
    }

    @Override
    @NonNull
    public ImageOptions decode(@NonNull Class<?> resourceClass) {
        return (ImageOptions) super.decode(resourceClass);
    }

    @Override
    @NonNull
    public ImageOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (ImageOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    @NonNull
    public ImageOptions downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (ImageOptions) super.downsample(downsampleStrategy);
    }

    @Override
    @NonNull
    public ImageOptions priority(@NonNull Priority priority) {
        return (ImageOptions) super.priority(priority);
    }

    // Generic over the value type Y, so the value must match the type the Option was declared
    // with; the cast result keeps the chain typed.
    @Override
    @NonNull
    public <Y> ImageOptions set(@NonNull Option<Y> option, @NonNull Y value) {
        return (ImageOptions) super.set(option, value);
    }

    @Override
    @NonNull
    public ImageOptions signature(@NonNull com.bumptech.glide.load.Key signature) {
        return (ImageOptions) super.signature(signature);
    }

    @Override
    @NonNull
    public ImageOptions sizeMultiplier(float sizeMultiplier) {
        return (ImageOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @NonNull
    public ImageOptions skipMemoryCache(boolean skipMemoryCache) {
        return (ImageOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    @NonNull
    public ImageOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (ImageOptions) super.transform(transformation);
    }

    @Override
    @NonNull
    public ImageOptions useAnimationPool(boolean isTransformationRequired) {
        return (ImageOptions) super.useAnimationPool(isTransformationRequired);
    }

    // Unlike the other methods, this ignores the base return value and returns this object, so no
    // cast can fail here.
    @Override
    public ImageOptions lock() {
        super.lock();
        return this;
    }
}
