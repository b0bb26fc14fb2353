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
    void onFailed(@Nullable GlideException e);

    /**
     * 加载完成
     *
     * @param resource 完成的结果
     * @param target   目标
     */
    void onComplete(T resource, Target<T> target);

    /**
     * Subclasses can route this to RequestListenerImplDefaults, which forwards it to onFailed.
     */
    @Override
    boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean isFirstResource);

    /**
     * Subclasses can route this to RequestListenerImplDefaults, which forwards it to onComplete.
     */
    @Override
    boolean onResourceReady(T resource, Object model, Target<T> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource);
}
