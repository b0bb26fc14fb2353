/*
 * RequestManager subclass that makes every builder it hands out an AppRequestBuilder and every
 * default options object it stores an AppRequestOptions. as() is where builders are created.
 * asBitmap, asDrawable and the load overloads defer to the parent, which routes through as(), and
 * they only narrow the return type. Options set on the manager pass through setRequestOptions,
 * where a plain RequestOptions is copied into a fresh AppRequestOptions.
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
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * 自定义RequestManager
 *
 */
public class AppRequestManager extends RequestManager {

    public AppRequestManager(
            @NonNull Glide glide,
            @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode,
            @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions requestOptions) {
        //强制使用AppRequestOptions
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            // The plain options are merged onto a new AppRequestOptions, so their settings survive
            // while the stored object has the app type; later changes to the passed-in object
            // don't reach the stored copy.
            super.setRequestOptions(new AppRequestOptions().withOptions(requestOptions));
        }
    }

    /**
     * Creates the builder from this manager's glide and context fields; the transcode class
     * decides what the request produces, e.g. Bitmap.class for asBitmap.
     */
    @SuppressWarnings("NullableProblems")
    @CheckResult
    @NonNull
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        //使用自定义的AppRequestBuilder
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }


    /**
     * The cast holds because the parent's asBitmap builds its builder through the overridden
     * as(Bitmap.class).
     */
    @SuppressWarnings("NullableProblems")
    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        //指定as*的返回值为自定义的AppRequestBuilder
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @SuppressWarnings("NullableProblems")
    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        //指定as*的返回值为自定义的AppRequestBuilder
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    /**
     * Like each load overload here, this goes through the parent's asDrawable().load(...), so the
     * result is an AppRequestBuilder<Drawable> already carrying this model.
     */
    @SuppressWarnings("NullableProblems")
    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        //指定loadType的返回值为自定义的AppRequestBuilder
        return (AppRequestBuilder<Drawable>) super.load(bitmap);
    }

    @SuppressWarnings("NullableProblems")
    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable Drawable drawable) {
        //指定loadType的返回值为自定义的AppRequestBuilder
        return (AppRequestBuilder<Drawable>) super.load(drawable);
    }

    @SuppressWarnings("NullableProblems")
    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable String string) {
        //指定loadType的返回值为自定义的AppRequestBuilder
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

    @SuppressWarnings("NullableProblems")
    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable Uri uri) {
        //指定loadType的返回值为自定义的AppRequestBuilder
        return (AppRequestBuilder<Drawable>) super.load(uri);
    }

    @SuppressWarnings("NullableProblems")
    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable File file) {
        //指定loadType的返回值为自定义的AppRequestBuilder
        return (AppRequestBuilder<Drawable>) super.load(file);
    }

    @SuppressWarnings("NullableProblems")
    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
        //指定loadType的返回值为自定义的AppRequestBuilder
        return (AppRequestBuilder<Drawable>) super.load(resourceId);
    }

    /**
     * Kept deprecated to match the parent's URL overload.
     */
    @CheckResult
    @Deprecated
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable URL url) {
        //指定loadType的返回值为自定义的AppRequestBuilder
        return (AppRequestBuilder<Drawable>) super.load(url);
    }

    @SuppressWarnings("NullableProblems")
    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable byte[] model) {
        //指定loadType的返回值为自定义的AppRequestBuilder
        return (AppRequestBuilder<Drawable>) super.load(model);
    }

    /**
     * Catch-all for models without a more specific overload; Glide picks a model loader from the
     * model's runtime class when the load runs.
     */
    @SuppressWarnings("NullableProblems")
    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable Object model) {
        //指定loadType的返回值为自定义的AppRequestBuilder
        return (AppRequestBuilder<Drawable>) super.load(model);
    }
}
