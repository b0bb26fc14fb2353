/*
 * Holds one process-wide thread pool that SimpleTask.schedule submits to, with threads named by a
 * counter.
 */
package com.weibo.cd.base.util.task;

import android.support.annotation.NonNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务分发管理
 */
public class TaskExecutor extends ThreadPoolExecutor {

    private static final Integer LOCK = 1;

    private static TaskExecutor instance;

    public static TaskExecutor getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                synchronized (LOCK) {
                    instance = new TaskExecutor();
                    instance.allowCoreThreadTimeOut(true);
                }
            }
        }
        return instance;
    }

    /**
     * With 4 processors the pool keeps 4 core threads and allows up to 9.
     */
    private static final int TASK_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * The work queue is unbounded, so extra work waits in it instead of adding threads past the
     * core size. Idle threads end after 10 seconds, core ones included, because getInstance
     * enables core timeout.
     */
    private TaskExecutor() {
        super(TASK_COUNT, TASK_COUNT * 2 + 1,
                10,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory());
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r);
            // Names run SimpleTask #1, #2 and onward for the life of the pool.
            thread.setName("SimpleTask #" + (counter.getAndIncrement()));
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    }
}
