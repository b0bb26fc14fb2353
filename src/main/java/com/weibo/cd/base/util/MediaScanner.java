package com.weibo.cd.base.util;

import android.media.MediaScannerConnection;

import com.weibo.cd.base.BaseApplication;

public final class MediaScanner {

    private MediaScanner() {
    }

    /**
     * Asks the media store to index the file, so it shows in the gallery.
     */
    public static void scanFile(String path) {
        // A null MIME type lets the scanner go by the file extension. No callback, so the caller
        // is not told when indexing ends.
        MediaScannerConnection.scanFile(BaseApplication.gContext, new String[]{path}, null, null);
    }
}
