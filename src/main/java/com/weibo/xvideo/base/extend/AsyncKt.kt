@file:JvmName("AsyncKt")

package com.weibo.xvideo.base.extend

import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val crashLogger: (Throwable) -> Unit = { it.printStackTrace() }

/**
 * Runs [f] on the main thread, directly if already there, otherwise by posting it.
 * @return `true` if the receiver wasn't garbage collected yet, `false` otherwise.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    // The posted block captures this strong reference, keeping the receiver alive until it runs.
    val ref = weakRef.get() ?: return false
    if (ContextHelper.mainThread == Thread.currentThread()) {
        f(ref)
    } else {
        ContextHelper.mainHandler.post { f(ref) }
    }
    return true
}

/**
 * Perform the following [task] asynchronously.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = crashLogger,
    task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {

    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            task(context)
        } catch (thr: Throwable) {
            // With a null handler the failure is dropped silently; either way the returned Future
            // completes normally.
            exceptionHandler?.invoke(thr)
        }
    }
}

/**
 * [doAsync] and [uiThread] under the names some callers use.
 */
fun <T> T.runAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> = doAsync(task = task)

fun <T> AnkoAsyncContext<T>.runOnUi(f: (T) -> Unit): Boolean = uiThread(f)
