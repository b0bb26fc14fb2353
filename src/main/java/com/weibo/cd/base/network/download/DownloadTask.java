package com.weibo.cd.base.network.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.weibo.cd.base.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URL into one file on a worker thread. Progress and the end (success or not) are
 * reported on the main thread, through onProgress/onComplete and the listeners.
 */
public class DownloadTask {

    public interface FinishListener {
        void onFinish(DownloadTask task);
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private final String path;
    private IDownloadProgressListener progressListener;
    private FinishListener finishListener;
    private volatile boolean cancelled;
    private volatile boolean success;
    private boolean background;

    public DownloadTask(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public void setProgressListener(IDownloadProgressListener listener) {
        progressListener = listener;
    }

    public void setFinishListener(FinishListener listener) {
        finishListener = listener;
    }

    /**
     * Runs the download at background thread priority.
     */
    public void setBackground(boolean background) {
        this.background = background;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    /**
     * True once the whole body is in the file.
     */
    public boolean isSuccess() {
        return success;
    }

    public void start() {
        EXECUTOR.execute(this::run);
    }

    /**
     * Stops the download; a cancelled task reports nothing more.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    protected void onProgress(int progress) {
        if (progressListener != null) {
            progressListener.onProgressUpdate(this, progress);
        }
    }

    protected void onComplete() {
        if (finishListener != null) {
            finishListener.onFinish(this);
        }
    }

    private void run() {
        if (background) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        post(() -> onProgress(percent));
                    }
                }
            }
            success = !cancelled;
        } catch (Exception e) {
            Logger.logWarn("DownloadTask", e);
            success = false;
        }
        post(this::onComplete);
    }

    private void post(Runnable runnable) {
        MAIN.post(() -> {
            if (!cancelled) {
                runnable.run();
            }
        });
    }
}
