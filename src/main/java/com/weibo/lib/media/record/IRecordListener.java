package com.weibo.lib.media.record;

/**
 * Recording events, delivered on the main thread.
 */
public interface IRecordListener {
    /** Recording started. */
    void onStart();

    /** stopRecording() was called; the file is still being finished. */
    void onStop();

    /** The file is complete (or recording failed and was given up). */
    void onFinish();
}
