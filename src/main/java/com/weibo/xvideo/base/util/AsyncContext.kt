/*
 * Holds a weak reference to the object that async tasks target.
 */
package com.weibo.xvideo.base.util

import java.lang.ref.WeakReference

class AsyncContext<T>(val weakRef: WeakReference<T>)
