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
    // The casts throughout this class rely on each base method returning either this object or a
    // clone of it. Object.clone keeps the runtime class, so a clone is still an ImageOptions.
    @Override
    @NonNull
    public ImageOptions apply(@NonNull BaseRequestOptions<?> other) {
        return (ImageOptions) super.apply(other);
    }

    @Override
    @NonNull
    public ImageOptions b() {
        return (ImageOptions) super.b();
    }

    @Override
    @NonNull
    public ImageOptions d() {
        return (ImageOptions) super.d();
    }

    @Override
    public ImageOptions Q() {
        return (ImageOptions) super.Q();
    }

    @Override
    public ImageOptions R() {
        return (ImageOptions) super.R();
    }

    @Override
    public ImageOptions S() {
        return (ImageOptions) super.S();
    }

    @Override
    @NonNull
    public ImageOptions override(int overrideWidth, int overrideHeight) {
        return (ImageOptions) super.override(overrideWidth, overrideHeight);
    }

    @Override
    @NonNull
    public ImageOptions clone() {
        // The result is an ImageOptions because Object.clone copies the runtime class of this
        // object.
        return (ImageOptions) super.clone();
    }

    @Override
    @NonNull
    public ImageOptions i(int resourceId) {
        return (ImageOptions) super.i(resourceId);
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

    @Override
    @NonNull
    public <Y> ImageOptions set(@NonNull Option<Y> option, @NonNull Y value) {
        return (ImageOptions) super.set(option, value);
    }

    @Override
    @NonNull
    public ImageOptions c0(@NonNull com.bumptech.glide.load.g_2 signature) {
        return (ImageOptions) super.c0(signature);
    }

    @Override
    @NonNull
    public ImageOptions sizeMultiplier(float sizeMultiplier) {
        return (ImageOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @NonNull
    public ImageOptions e0(boolean skipMemoryCache) {
        return (ImageOptions) super.e0(skipMemoryCache);
    }

    @Override
    @NonNull
    public ImageOptions f0(@NonNull Transformation<Bitmap> transformation) {
        return (ImageOptions) super.f0(transformation);
    }

    @Override
    @NonNull
    public ImageOptions m0(boolean isTransformationRequired) {
        return (ImageOptions) super.m0(isTransformationRequired);
    }

    // This method ignores the base call's result and always returns this object itself.
    @Override
    public ImageOptions O() {
        super.O();
        return this;
    }
}
