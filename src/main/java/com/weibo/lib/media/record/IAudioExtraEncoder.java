package com.weibo.lib.media.record;

import java.nio.ByteBuffer;

/**
 * Processes the microphone's PCM before it is encoded (e.g. a voice change); the output may be
 * longer or shorter than the input.
 */
public interface IAudioExtraEncoder {
    /**
     * RecordableRender passes 1 channel, 44100 Hz and 2 bytes per sample.
     */
    void setup(int channel, int sampleRate, int bytesPerSample);

    /**
     * The bytes from the returned buffer's position to its limit are what reach the AAC encoder.
     */
    ByteBuffer encode(ByteBuffer buf);

    void release();
}
