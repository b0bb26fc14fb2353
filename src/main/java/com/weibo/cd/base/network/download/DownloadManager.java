package com.weibo.cd.base.network.download;

import android.content.Context;

/**
 * The downloader under the other name its callers use.
 */
public class DownloadManager extends Downloader {

    public DownloadManager(Context context) {
        super(context);
    }
}
