/*
 * Runs a block on the shared TaskExecutor pool while holding its target only weakly, and lets the
 * block hand work back to the main thread only if that target has not been collected.
 */
package com.weibo.xvideo.base.util

import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val defaultErrorHandler: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

fun <T> runAsync(ref: T, exceptionHandler: ((Throwable) -> Unit)? = defaultErrorHandler, task: AsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AsyncContext(WeakReference(ref))
    return TaskExecutor.submit {
        try {
            context.task()
        } catch (throwable: Throwable) {
            // A null handler leaves the throwable ignored.
            exceptionHandler?.invoke(throwable) ?: Unit
        }
    }
}

fun <T> AsyncContext<T>.runIfAlive(f: T.() -> Unit): Boolean {
    val target = weakRef.get()
    if (target != null) {
        if (MainThread.mainThread == Thread.currentThread()) {
            target.f()
        } else {
            // The posted lambda keeps a strong reference to the target until it runs.
            MainThread.mainHandler.post { target.f() }
        }
        return true
    } else {
        return false
    }
}
