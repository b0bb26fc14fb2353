/*
 * Shares one thread pool for background work, sized at twice the processor count (eight threads on
 * four cores).
 */
package com.weibo.xvideo.base.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object TaskExecutor {

    private var executor: ExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    fun <T> submit(task: () -> T): Future<T> = executor.submit(task)
}
