/*
 * Runs Task objects on a fixed number of TaskWorker threads that all take from one priority queue.
 * enqueue records the task for tag lookup, stamps it with a rising sequence and queues it. A
 * worker calls finish when done, and finish removes the task from the lookup set through remove.
 */
package com.weibo.cd.base.util.task;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskQueue {

    private final Set<Task<?>> allTasks = new HashSet<>();
    /**
     * Shared by every worker; ordering comes from Task.compareTo.
     */
    private final PriorityBlockingQueue<Task<?>> pendingTasks = new PriorityBlockingQueue<>();
    private TaskWorker[] workers;
    private AtomicInteger sequence = new AtomicInteger();

    public TaskQueue(int workerSize) {
        workers = new TaskWorker[workerSize];
    }

    public TaskQueue() {
        this(2);
    }

    public void start() {
        // Asks any previous workers to quit before replacing them.
        stop();
        for (int i = 0; i < workers.length; i++) {
            TaskWorker taskWorker = new TaskWorker(pendingTasks);
            workers[i] = taskWorker;
            taskWorker.start();
        }
    }

    public void stop() {
        for (TaskWorker worker : workers) {
            if (worker != null) {
                worker.quit();
            }
        }
    }

    public int nextSequence() {
        return sequence.incrementAndGet();
    }

    public <T> Task<T> enqueue(Task<T> task) {
        task.setQueue(this);
        synchronized (allTasks) {
            allTasks.add(task);
        }
        // The order must be set before the task enters the priority queue, which compares tasks by
        // it as they are added.
        task.setOrder(nextSequence());
        pendingTasks.add(task);
        return task;
    }

    /**
     * A null or empty tag returns null. When several tasks share a tag, which one is returned
     * depends on HashSet iteration.
     */
    public Task<?> findTask(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            synchronized (allTasks) {
                for (Task<?> task : allTasks) {
                    if (tag.equals(task.getTag())) {
                        return task;
                    }
                }
            }
        }
        return null;
    }

    <T> void remove(Task<T> task) {
        synchronized (allTasks) {
            allTasks.remove(task);
        }
    }

    public interface TaskFilter {
        boolean apply(Task<?> task);
    }

}
