/*
 * Wraps an Android Handler so that a posted Runnable can later be cancelled by the same instance,
 * while the queued message holds it only weakly. Each post makes a TaskNode that holds the task
 * and a RunnableWrapper. The node is linked into a list guarded by one shared lock, and the
 * wrapper is posted in place of the task. removeCallbacks finds the wrapper through the list, and
 * a wrapper unlinks its own node when it runs. Messages pass through to an inner handler that
 * forwards them to a weakly held callback.
 */
package com.weibo.cd.base.util;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handler wrapper that posts runnables through weak references and keeps them
 * in a locked linked list so they can still be removed by their original instance.
 */
public class DelayHandler {

    /**
     * Declared before head so it is already set when the initializer for head passes it on; every
     * node shares this one lock.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Sentinel with no task: new nodes go in front of it, so head.prev is the newest post and
     * older ones follow through prev.
     */
    @VisibleForTesting
    final TaskNode head = new TaskNode(lock, null);

    private final CallbackHandler handler;
    /**
     * Strong reference that keeps the callback reachable as long as this object is, since the
     * inner handler only holds it weakly.
     */
    private final Handler.Callback callback;

    public DelayHandler() {
        this.callback = null;
        handler = new CallbackHandler();
    }

    public DelayHandler(@Nullable Handler.Callback callback) {
        this.callback = callback;
        handler = new CallbackHandler(new WeakReference<>(callback));
    }

    public final boolean post(@NonNull Runnable r) {
        return handler.post(wrap(r));
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postDelayed(wrap(r), delayMillis);
    }

    /**
     * Cancels at most one pending post: the newest still-listed one for this exact instance,
     * compared by identity. A second call cancels the next older one.
     */
    public final void removeCallbacks(Runnable r) {
        RunnableWrapper wrapper = head.findWrapper(r);
        if (wrapper != null) {
            handler.removeCallbacks(wrapper);
        }
    }

    public final boolean sendMessage(Message msg) {
        return handler.sendMessage(msg);
    }

    public final boolean sendEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public final boolean sendMessageDelayed(Message msg, long delayMillis) {
        return handler.sendMessageDelayed(msg, delayMillis);
    }

    public final void removeMessages(int what) {
        handler.removeMessages(what);
    }

    public final void removeCallbacksAndMessages(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    private RunnableWrapper wrap(@NonNull Runnable task) {
        if (task == null) {
            throw new NullPointerException("Runnable can't be null");
        }
        TaskNode node = new TaskNode(lock, task);
        head.insertBefore(node);
        return node.wrapper;
    }

    static class TaskNode {

        public TaskNode(@NonNull Lock lock, @NonNull Runnable task) {
            this.task = task;
            this.lock = lock;
            wrapper = new RunnableWrapper(new WeakReference<>(task), new WeakReference<>(this));
        }

        @Nullable
        TaskNode prev;

        @Nullable
        TaskNode next;

        @NonNull
        final Runnable task;

        @NonNull
        Lock lock;

        @NonNull
        final RunnableWrapper wrapper;

        /**
         * Unlinking an already detached node changes nothing, so a second call is harmless.
         */
        public RunnableWrapper remove() {
            lock.lock();
            try {
                if (next != null) {
                    next.prev = prev;
                }
                if (prev != null) {
                    prev.next = next;
                }
                next = null;
                prev = null;
            } finally {
                lock.unlock();
            }
            return this.wrapper;
        }

        public void insertBefore(@NonNull TaskNode target) {
            lock.lock();
            try {
                if (prev != null) {
                    prev.next = target;
                }
                target.prev = prev;
                prev = target;
                target.next = this;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Walks from the newest node towards older ones and unlinks the first match. remove takes
         * the same ReentrantLock again, which works because this thread already holds it. Returns
         * null when nothing matches.
         */
        @Nullable
        public RunnableWrapper findWrapper(Runnable r) {
            lock.lock();
            try {
                TaskNode node = prev;
                while (node != null) {
                    if (node.task == r) {
                        return node.remove();
                    }
                    node = node.prev;
                }
                return null;
            } finally {
                lock.unlock();
            }
        }
    }

    static class RunnableWrapper implements Runnable {
        RunnableWrapper(WeakReference<Runnable> task, WeakReference<TaskNode> node) {
            this.runnableRef = task;
            this.nodeRef = node;
        }

        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<TaskNode> nodeRef;

        /**
         * The node is unlinked before the task runs, so the list drops it even if the task throws.
         */
        @Override
        public void run() {
            Runnable runnable = runnableRef.get();
            TaskNode node = nodeRef.get();
            if (node != null) {
                node.remove();
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    private static class CallbackHandler extends Handler {

        private final WeakReference<Handler.Callback> callbackRef;

        CallbackHandler() {
            callbackRef = null;
        }

        CallbackHandler(WeakReference<Handler.Callback> callback) {
            this.callbackRef = callback;
        }

        /**
         * Forwards only when a callback was given and is still reachable. Otherwise the message is
         * dropped, as with the no-argument constructor.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (callbackRef == null) {
                return;
            }
            Handler.Callback callback = callbackRef.get();
            if (callback == null) {
                return;
            }
            callback.handleMessage(msg);
        }
    }
}
