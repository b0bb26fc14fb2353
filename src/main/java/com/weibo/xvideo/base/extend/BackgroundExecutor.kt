/*
 * Sends background work, including doAsync tasks, to the shared TaskExecutor instance used as an
 * ExecutorService.
 */
package com.weibo.xvideo.base.extend

import com.weibo.cd.base.util.task.TaskExecutor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

object BackgroundExecutor {
    private var executor: ExecutorService = TaskExecutor.getInstance() as ExecutorService

    fun <T> submit(task: () -> T): Future<T> {
        return executor.submit(task)
    }
}
