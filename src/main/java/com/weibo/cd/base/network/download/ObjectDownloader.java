package com.weibo.cd.base.network.download;

import android.content.Context;

/**
 * The downloader under the other name its callers use.
 */
public class ObjectDownloader extends Downloader {

    public ObjectDownloader(Context context) {
        super(context);
    }
}
