/*
 * Receives a codec output buffer together with its MediaCodec buffer info.
 */
package com.weibo.lib.media.combine.video;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface Callback {
    void onCallback(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
