/*
 * Builds and schedules a SimpleTaskKt in one call, with empty default callbacks and no lifecycle
 * owner, so callers pass only the pieces they need.
 */
package com.weibo.xvideo.base.extend

import android.arch.lifecycle.LifecycleOwner
import com.weibo.xvideo.base.util.SimpleTaskKt

object SimpleTasks {
    inline fun <T> execute(noinline task: () -> T?,
                           noinline onSuccess: (T?) -> Unit = {},
                           noinline onBefore: () -> Unit = {},
                           owner: LifecycleOwner? = null,
                           noinline onFailed: (Exception) -> Unit = {} ) {
        SimpleTaskKt(task, onSuccess, onBefore, owner, onFailed).schedule()
    }
}
