/*
 * Adapts SimpleTask to lambdas: onBefore runs in onPreExecute and task runs in doInBackground.
 * onFinish receives the stored result in onPostExecute unless the task was cancelled.
 */
package com.weibo.xvideo.base.util

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.util.task.SimpleTask

class SimpleTaskKt<T>(
        private val task: () -> T,
        private val onFinish: (T) -> Any = {},
        private val onBefore: () -> Unit = {},
        owner: LifecycleOwner? = null,
        val onFailed: (Exception) -> Unit = {}
) : SimpleTask(owner) {

    private var result: T? = null

    override fun onPreExecute() {
        onBefore.invoke()
    }

    override fun doInBackground() {
        try {
            result = task.invoke()
        } catch (e: Exception) {
            // A thrown exception leaves result null and is delivered to onFailed through
            // mainHandler.
            mainHandler.post {
                onFailed.invoke(e)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onPostExecute() {
        if (!isCancelled) {
            onFinish.invoke(result as T)
        }
    }
}
