/*
 * Keeps one running job per downloadable in a concurrent map. download checks the enabled switch
 * and the cache. Otherwise it builds a DownloadTask toward the temp path, registers the job, and
 * starts the task only if no job for the same object was registered first. When a task ends, its
 * job leaves the map and a new thread saves the temp file into the cache and reports through
 * deliver. deliver posts to the main looper or calls the listener directly. force and background
 * are read when download is called; callbackOnMainThread is read at delivery time.
 */
package com.weibo.cd.base.network.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads IDownloadables: each goes to its temporary path, is saved into its cache, and its
 * listener hears STATUS_FINISHED or STATUS_FAILED (on the main thread unless told otherwise).
 */
public class Downloader {

    /**
     * Keyed by the downloadable's equals and hashCode, so equal objects share one job. An entry
     * lives from registration until its task finishes or cancel removes it.
     */
    private final Map<IDownloadable, DownObjectJob> jobs = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean enabled = true;
    private boolean force;
    private boolean background;
    private boolean callbackOnMainThread = true;

    public Downloader(Context context) {
    }

    /**
     * A disabled downloader starts nothing and returns null.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * With the flag set, an object is downloaded again even when its cache is there.
     */
    public void setFlag(boolean force) {
        this.force = force;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public void setCallbackOnMainThread(boolean callbackOnMainThread) {
        this.callbackOnMainThread = callbackOnMainThread;
    }

    /**
     * Starts the download; an object already cached (without the flag) finishes at once with no
     * task. Returns null when disabled.
     */
    public DownObjectJob download(final IDownloadable downloadable, final DownObjectJob.IDownObjectFinishListener listener) {
        if (!enabled) {
            return null;
        }
        if (!force && downloadable.haveCache()) {
            deliver(listener, downloadable, DownObjectJob.STATUS_FINISHED);
            // Callers still get a handle, but with a null task. This job is never put in the map,
            // so isDownloading stays false for it.
            return new DownObjectJob(downloadable, null);
        }
        final DownloadTask task = new DownloadTask(downloadable.getDownloadUrl(), downloadable.getTmpPath());
        final DownObjectJob job = new DownObjectJob(downloadable, task);
        task.setBackground(background);
        task.setFinishListener(finished -> {
            // The two-argument remove drops the entry only while it still maps to this job. A
            // newer job for the same object, registered after a cancel, is left in place.
            jobs.remove(downloadable, job);
            // saveTmp2Cache may do real work (moves, extraction), so it runs off the main thread.
            new Thread(() -> {
                // Short-circuit: saveTmp2Cache is called only after a successful download, so a
                // failed one never touches the cache.
                boolean saved = finished.isSuccess() && downloadable.saveTmp2Cache();
                deliver(listener, downloadable, saved ? DownObjectJob.STATUS_FINISHED : DownObjectJob.STATUS_FAILED);
            }).start();
        });
        // The finish listener is attached before registration. If another job already runs for
        // this object, that job is returned and this task never starts, so this call's listener is
        // not invoked.
        DownObjectJob running = jobs.putIfAbsent(downloadable, job);
        if (running != null) {
            return running;
        }
        task.start();
        return job;
    }

    /**
     * True while the object's download runs.
     */
    public boolean isDownloading(IDownloadable downloadable) {
        return jobs.containsKey(downloadable);
    }

    /**
     * Stops the object's download; its listener hears nothing more.
     */
    public void cancel(IDownloadable downloadable) {
        // Removing first makes isDownloading false at once. Jobs made for cached objects are never
        // in the map, so cancel does nothing for them.
        DownObjectJob job = jobs.remove(downloadable);
        if (job != null && job.getTask() != null) {
            job.getTask().cancel();
        }
    }

    private void deliver(DownObjectJob.IDownObjectFinishListener listener, IDownloadable downloadable, int status) {
        // A null listener is allowed; the status is simply dropped.
        if (listener == null) {
            return;
        }
        if (callbackOnMainThread) {
            main.post(() -> listener.onDownObjectFinished(downloadable, status));
        } else {
            listener.onDownObjectFinished(downloadable, status);
        }
    }
}
