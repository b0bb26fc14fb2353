/*
 * Base unit of work for TaskQueue, ordered by priority and then by enqueue sequence, with an
 * optional tag for lookup.
 */
package com.weibo.cd.base.util.task;

public abstract class Task<T> implements Comparable {

    private boolean cancelled = false;
    /**
     * Set by TaskQueue.enqueue. compareWith unboxes it, so comparing a task before it is set
     * throws NullPointerException.
     */
    private Integer order;
    private TaskQueue queue;
    private String tag;

    public enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    @Override
    public int compareTo(Object another) {
        return compareWith((Task) another);
    }

    public Task<?> setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTag() {
        return this.tag;
    }

    /**
     * Does nothing for a task never enqueued; otherwise removes it from the queue's tag lookup,
     * then calls onFinish.
     */
    void finish() {
        if (queue != null) {
            queue.remove(this);
            onFinish();
        }
    }

    public Task<?> setQueue(TaskQueue queue) {
        this.queue = queue;
        return this;
    }

    public final Task<?> setOrder(int order) {
        this.order = order;
        return this;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public int compareWith(Task<T> another) {
        Priority left = getPriority();
        Priority right = another.getPriority();
        // Higher priority sorts first: HIGH (2) against NORMAL (1) gives 1 - 2 = -1. Equal
        // priorities fall back to order, so sequence 3 precedes 5.
        return left == right ? this.order - another.order : right.ordinal() - left.ordinal();
    }

    protected void onPrepare() {
    }

    protected void onFinish() {
    }

    protected abstract void execute();
}
