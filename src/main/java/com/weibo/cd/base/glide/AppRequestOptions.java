/*
 * Final RequestOptions subclass that exposes the parent's option setters under with-prefixed names
 * and returns the concrete type, so chains of calls need no casting. Each method delegates to one
 * RequestOptions call and casts its result. The cast holds because the parent returns this object
 * or a clone of it, and a clone keeps the runtime class. AppRequestManager uses withOptions to
 * turn any RequestOptions into this type.
 */
package com.weibo.cd.base.glide;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * 自定义RequestOptions
 *
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {

    /**
     * Scales the target size before loading; for example, 0.5 with a 400x200 target loads at
     * 200x100.
     */
    @CheckResult
    @NonNull
    public final AppRequestOptions withSizeMultiplier(
            @FloatRange(from = 0f, to = 1f) float sizeMultiplier) {
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withSkipMemoryCache(boolean skipMemoryCache) {
        // true keeps the result out of the memory cache and skips looking it up there.
        return (AppRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withDiskCacheStrategy(
            @NonNull DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withPriority(@NonNull Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withPlaceholder(
            @DrawableRes int resourceId) {
        return (AppRequestOptions) super.placeholder(resourceId);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withUseAnimationPool(boolean useAnimationPool) {
        return (AppRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withOverrideSize(int width, int height) {
        // Fixed width and height in pixels, used instead of the target's measured size.
        return (AppRequestOptions) super.override(width, height);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withFallbackRes(@DrawableRes int fallbackResId) {
        // Drawable shown when the model is null.
        return (AppRequestOptions) super.fallback(fallbackResId);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withSignature(@NonNull Key signature) {
        // The signature becomes part of the cache key, so changing it forces a fresh load instead
        // of returning a cached result.
        return (AppRequestOptions) super.signature(signature);
    }

    @CheckResult
    public final AppRequestOptions copyOptions() {
        // Returns an independent copy, so a shared base set can be varied per request.
        return (AppRequestOptions) super.clone();
    }

    @CheckResult
    @NonNull
    public final <T> AppRequestOptions withOption(
            @NonNull Option<T> option,
            @NonNull T value) {
        // Sets one typed Option that decoders and encoders read during the load.
        return (AppRequestOptions) super.set(option, value);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withResourceClass(
            @NonNull Class<?> resourceClass) {
        return (AppRequestOptions) super.decode(resourceClass);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withFrameDuration(
            @IntRange(from = 0) long frameTimeMicros) {
        // Sets the time in microseconds of the video frame to extract, e.g. 1000000 for the frame
        // at one second; the value must be 0 or more.
        return (AppRequestOptions) super.frame(frameTimeMicros);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withDownsample(
            @NonNull DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withCenterCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withFitCenter() {
        return (AppRequestOptions) super.fitCenter();
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withCenterInside() {
        return (AppRequestOptions) super.centerInside();
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withCircleCrop() {
        return (AppRequestOptions) super.circleCrop();
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withOptionalCrop() {
        // Center-crops resource types it knows how to transform and leaves unknown types
        // untransformed instead of failing.
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withTransformation(
            @NonNull Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @CheckResult
    @NonNull
    public final AppRequestOptions withOptions(@NonNull RequestOptions options) {
        // Copies every field explicitly set in options onto this object, overriding values already
        // here; fields options left unset keep their current values.
        return (AppRequestOptions) super.apply(options);
    }

    @NonNull
    public final AppRequestOptions withoutAnimation() {
        return (AppRequestOptions) super.dontAnimate();
    }

    @NonNull
    public final AppRequestOptions withoutTransform() {
        // Clears all transformations, including those added by the crop helpers above.
        return (AppRequestOptions) super.dontTransform();
    }
}
