/*
 * Worker thread that takes tasks from a shared blocking queue at background priority and runs each
 * through onPrepare, execute and finish until quit is called.
 */
package com.weibo.cd.base.util.task;

import android.os.Process;

import java.util.concurrent.BlockingQueue;

class TaskWorker extends Thread {

    private final BlockingQueue<Task<?>> queue;

    private volatile boolean quit = false;

    public TaskWorker(BlockingQueue<Task<?>> queue) {
        this.queue = queue;
    }

    public void quit() {
        // The flag is set before the interrupt so the interrupted take sees it and the loop
        // returns.
        quit = true;
        interrupt();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            Task<?> task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                if (quit) {
                    return;
                }
                continue;
            }
            // Cancelled tasks are finished without running, so they still leave the tag lookup.
            if (task.isCancelled()) {
                task.finish();
                continue;
            }
            task.onPrepare();
            task.execute();
            task.finish();
        }
    }
}
