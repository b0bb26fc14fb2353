package com.weibo.cd.base.network.download;

/**
 * One download of an IDownloadable, as a Downloader runs it.
 */
public class DownObjectJob {

    /**
     * The download is saved in the cache.
     */
    public static final int STATUS_FINISHED = 2;
    /**
     * The download or the saving failed.
     */
    public static final int STATUS_FAILED = 3;

    public interface IDownObjectFinishListener {
        void onDownObjectFinished(IDownloadable downloadable, int status);
    }

    private final IDownloadable downloadable;
    private final DownloadTask task;

    DownObjectJob(IDownloadable downloadable, DownloadTask task) {
        this.downloadable = downloadable;
        this.task = task;
    }

    public IDownloadable getDownloadable() {
        return downloadable;
    }

    /**
     * Null when nothing had to be downloaded.
     */
    public DownloadTask getTask() {
        return task;
    }

    public DownloadTask getDownloadTask() {
        return task;
    }
}
