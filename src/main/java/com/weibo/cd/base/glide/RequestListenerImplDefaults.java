/*
 * Static default bodies for RequestListenerImpl that turn Glide's two callbacks into onFailed and
 * onComplete.
 */
package com.weibo.cd.base.glide;

import android.support.annotation.Nullable;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

/**
 * RequestListenerImpl 的默认实现
 *
 */
public final class RequestListenerImplDefaults {

    /**
     * Empty, so a failure is ignored unless the implementation overrides onFailed.
     */
    public static void defaultOnFailed(RequestListenerImpl impl, @Nullable GlideException e) {

    }

    public static boolean defaultOnLoadFailed(RequestListenerImpl impl, @Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
        impl.onFailed(e);
        // Returning false, here and below, leaves the event unconsumed, so Glide still hands the
        // error or resource to the target.
        return false;
    }

    public static boolean defaultOnResourceReady(RequestListenerImpl impl, Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
        impl.onComplete(resource, target);
        return false;
    }
}
