package com.weibo.cd.base.glide;

import android.support.annotation.Nullable;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * RequestListener 的实现，减少不必要的重载
 *
 */
public interface RequestListenerImpl<T> extends RequestListener<T> {

    /**
     * 失败
     *
     * @param e 异常
     */
    default void onFailed(@Nullable GlideException e) {
        RequestListenerImplDefaults.defaultOnFailed(this, e);
    }

    /**
     * 加载完成
     *
     * @param resource 完成的结果
     * @param target   目标
     */
    void onComplete(T resource, Target<T> target);

    /**
     * Routed to RequestListenerImplDefaults, which forwards it to onFailed.
     */
    @Override
    default boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean isFirstResource) {
        return RequestListenerImplDefaults.defaultOnLoadFailed(this, e, model, target, isFirstResource);
    }

    /**
     * Routed to RequestListenerImplDefaults, which forwards it to onComplete.
     */
    @Override
    default boolean onResourceReady(T resource, Object model, Target<T> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
        return RequestListenerImplDefaults.defaultOnResourceReady(this, resource, model, target, dataSource, isFirstResource);
    }
}
