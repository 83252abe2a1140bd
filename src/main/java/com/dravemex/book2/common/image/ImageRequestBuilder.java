/*
 * Narrows the return type of RequestBuilder methods to ImageRequestBuilder, so option calls, model
 * loads and listeners can be chained without losing this type. The constructor is package-private,
 * and ImageRequestManager.as calls it with the requested transcode class. Two patterns are used.
 * Most overrides cast the base result, which fails with ClassCastException unless that result's
 * runtime class is ImageRequestBuilder. addListener, transitionWith and the Object and String load
 * overloads instead call the base method for its effect and return this object.
 */
package com.dravemex.book2.common.image;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * {@link RequestBuilder} subclass whose methods return this type for chaining.
 */
@SuppressWarnings({ "unused", "CheckResult" })
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    // Package-private, so builders come from code in this package such as ImageRequestManager.as,
    // which passes its Glide instance, itself and its context along with the transcode class.
    ImageRequestBuilder(Glide glide, RequestManager requestManager,
            Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    // Merges the given options into this request through the base method; the cast holds while the
    // base returns this builder or an ImageRequestBuilder copy.
    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> apply(
            @NonNull BaseRequestOptions<?> requestOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    // Returns this builder rather than the base result, so the chain stays on this object whatever
    // the base hands back; a null listener is passed to the base unchanged.
    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> addListener(
            @Nullable RequestListener<TranscodeType> requestListener) {
        super.addListener(requestListener);
        return this;
    }

    // A new method rather than an override: it forwards to the base transition method, discards
    // its result and returns this builder, giving callers a typed way to set the transition.
    @NonNull
    public ImageRequestBuilder<TranscodeType> transitionWith(
            @NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        super.transition(transitionOptions);
        return this;
    }

    // This method returns the base result of centerCrop cast to this type rather than this builder.
    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> centerCrop() {
        return (ImageRequestBuilder<TranscodeType>) super.centerCrop();
    }

    // The copy is cast, so it keeps this type only if the base clone preserves the builder's
    // runtime class.
    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> clone() {
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
        return (ImageRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> diskCacheStrategy(
            @NonNull DiskCacheStrategy diskCacheStrategy) {
        return (ImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (ImageRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> fallback(
            int resourceId) {
        return (ImageRequestBuilder<TranscodeType>)
                super.fallback(resourceId);
    }

    // Unlike the Object and String overloads, this one casts the base result instead of returning
    // this, so it depends on the base returning an ImageRequestBuilder.
    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> load(@Nullable Integer resourceId) {
        return (ImageRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    // Stores the model through the base method and returns this builder; a null model is passed on
    // as is.
    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> load(@Nullable Object model) {
        super.load(model);
        return this;
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> load(@Nullable String string) {
        super.load(string);
        return this;
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (ImageRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> optionalCenterInside() {
        return (ImageRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> optionalFitCenter() {
        return (ImageRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    // Width and height go to the base unchanged; no check is made here on their range.
    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> override(
            int overrideWidth, int overrideHeight) {
        return (ImageRequestBuilder<TranscodeType>)
                super.override(overrideWidth, overrideHeight);
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> priority(
            @NonNull Priority priority) {
        return (ImageRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    @NonNull
    public <Y> ImageRequestBuilder<TranscodeType> set(
            @NonNull Option<Y> option, @NonNull Y value) {
        return (ImageRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> signature(
            @NonNull com.bumptech.glide.load.Key signature) {
        return (ImageRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> sizeMultiplier(
            float sizeMultiplier) {
        return (ImageRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> skipMemoryCache(
            boolean skipMemoryCache) {
        return (ImageRequestBuilder<TranscodeType>)
                super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> transform(
            @NonNull Transformation<Bitmap> transformation) {
        return (ImageRequestBuilder<TranscodeType>)
                super.transform(transformation);
    }

    // The parameter isTransformationRequired is forwarded unchanged as the base method's flag, and
    // the result is cast like the other setters.
    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> useAnimationPool(
            boolean isTransformationRequired) {
        return (ImageRequestBuilder<TranscodeType>)
                super.useAnimationPool(isTransformationRequired);
    }
}
