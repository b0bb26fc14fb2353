/*
 * Runs work on the shared TaskExecutor in three steps. onPreExecute runs on the main thread, then
 * doInBackground on the pool thread, then onPostExecute on the main thread unless the task was
 * cancelled. Passing a LifecycleOwner cancels the task when that owner is destroyed.
 */
package com.weibo.cd.base.util.task;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Handler;
import android.os.Looper;

import com.weibo.cd.base.util.Logger;

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SimpleTask implements LifecycleObserver, Runnable {

    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected void onPostExecute() {
    }

    protected abstract void doInBackground();

    private Runnable preRunnable = this::onPreExecute;

    private Runnable postRunnable = this::onPostExecute;

    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    public SimpleTask() {
    }

    public SimpleTask(LifecycleOwner owner) {
        if (owner != null) {
            owner.getLifecycle().addObserver(this);
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        if (!cancelled.get()) {
            cancel();
        }
    }

    @Override
    public void run() {
        // onPreExecute runs on the main thread, and doInBackground starts once it has run.
        FutureTask<Void> pre = new FutureTask<>(preRunnable, null);
        // run blocks until the main thread has run onPreExecute, so it must not be called on the
        // main thread itself.
        mainHandler.post(pre);
        try {
            // An exception from onPreExecute surfaces here, is only logged, and doInBackground
            // still runs.
            pre.get();
        } catch (Exception e) {
            Logger.logWarn(e);
        }
        doInBackground();
        if (!cancelled.get()) {
            mainHandler.post(postRunnable);
        }
    }

    public SimpleTask schedule() {
        TaskExecutor.getInstance().execute(this);
        return this;
    }

    /**
     * Only stops onPostExecute from being posted; doInBackground keeps going unless it checks
     * isCancelled itself.
     */
    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
