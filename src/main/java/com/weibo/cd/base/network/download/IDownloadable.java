package com.weibo.cd.base.network.download;

/**
 * Something that is downloaded to a temporary file and then saved into its cache place.
 */
public interface IDownloadable {

    String getDownloadUrl();

    String getTmpPath();

    /**
     * Moves the finished temporary file into the cache; false when that fails.
     */
    boolean saveTmp2Cache();

    boolean haveCache();
}
