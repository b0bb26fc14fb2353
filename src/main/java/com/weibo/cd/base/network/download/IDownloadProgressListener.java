package com.weibo.cd.base.network.download;

public interface IDownloadProgressListener {

    /**
     * On the main thread, with the percent done (0 to 100).
     */
    void onProgressUpdate(DownloadTask task, int percent);
}
