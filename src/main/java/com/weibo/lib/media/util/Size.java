package com.weibo.lib.media.util;

/**
 * A width and height in pixels.
 */
public class Size {
    /**
     * Neither value is checked, so zero or negative sizes are kept as given.
     */
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
