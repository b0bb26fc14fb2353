package com.weibo.ffmpeg;

public final class FfmpegResources {

    public static final class FfmpegIds {

        /**
         * Resource id referenced by name elsewhere; its value must match the generated resource
         * table.
         */
        public static final int ffmpeg = 2131558400;
    }
}
