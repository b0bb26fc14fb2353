/*
 * Weakly holds an async task's receiver so uiThread can skip it once it is collected.
 */
package com.weibo.xvideo.base.extend

import java.lang.ref.WeakReference

class AnkoAsyncContext<T>(
    val weakRef: WeakReference<T>
)
