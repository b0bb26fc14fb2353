package com.weibo.xvideo.camera.manager.render;

/**
 * A render that animates over time (a time effect): it is given the fraction of its cycle that
 * has played.
 */
public interface IRequireProgress {

    /** The length of one cycle, in ms. */
    float getDuration();

    /** 0..1 of the current cycle. */
    void setProgress(float progress);
}
