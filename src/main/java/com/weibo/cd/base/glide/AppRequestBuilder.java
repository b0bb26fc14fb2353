/*
 * Glide request builder whose methods forward to the matching RequestBuilder calls (apply,
 * listener, load, clone) and cast the result back. Because of those casts, a chain started from
 * AppRequestManager keeps this type and its renamed methods. Each cast holds because the parent
 * call returns this same builder or a clone of it, and a clone keeps the runtime class. Instances
 * come from AppRequestManager.as, since the constructor is package-private.
 */
package com.weibo.cd.base.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> setRequestOptions(
            @NonNull RequestOptions requestOptions) {
        // Merges the given options into the builder's current ones; fields set in requestOptions
        // override earlier values.
        return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> setRequestListener(
            @Nullable RequestListener<TranscodeType> targetListener) {
        return (AppRequestBuilder<TranscodeType>) super.listener(targetListener);
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> setModel(
            @Nullable Object model) {
        // Overloads are chosen by the argument's static type, so a String argument goes to the
        // String overload, and only models without a closer match land here.
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> setModel(
            @Nullable Bitmap bitmap) {
        return (AppRequestBuilder<TranscodeType>) super.load(bitmap);
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> setModel(
            @Nullable Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.load(drawable);
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> setModel(@Nullable String string) {
        return (AppRequestBuilder<TranscodeType>) super.load(string);
    }


    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> setModel(@Nullable Uri uri) {
        return (AppRequestBuilder<TranscodeType>) super.load(uri);
    }


    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> setModel(
            @Nullable File file) {
        return (AppRequestBuilder<TranscodeType>) super.load(file);
    }


    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> setModel(
            @DrawableRes @Nullable @RawRes Integer resourceId) {
        // Takes a boxed Integer so it is a separate overload from the Object one; the value is an
        // Android drawable or raw resource id.
        return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    @CheckResult
    @Deprecated
    public AppRequestBuilder<TranscodeType> setModel(
            @Nullable URL url) {
        return (AppRequestBuilder<TranscodeType>) super.load(url);
    }


    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> setModel(
            @Nullable byte[] model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @CheckResult
    public AppRequestBuilder<TranscodeType> cloneBuilder() {
        // Copies the builder, so one configured base can start several requests without later
        // changes leaking between them.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * package-protected 请用AppRequestManager.as*()
     *
     * @param glide          Glide
     * @param requestManager RequestManager
     * @param transcodeClass 转码类型
     * @param context        Context
     */
    AppRequestBuilder(@NonNull Glide glide,
                      @NonNull RequestManager requestManager,
                      @NonNull Class transcodeClass,
                      @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
}
