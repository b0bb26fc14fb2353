/*
 * Decodes encoded audio chunks to raw output through an Android MediaCodec decoder that is
 * created, configured without a surface and started in the constructor. Each decode() call queues
 * one input chunk, then collects whatever output is already ready without waiting and passes each
 * piece to the Callback. signalEndOfStream() flushes the remaining output, and release() stops the
 * codec. The expected order is construct, setCallback, repeated decode, signalEndOfStream, then
 * release.
 */
package com.weibo.lib.media.combine.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.weibo.lib.media.util.CodecUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * @class AudioDecoder
 * @desc 音频解码器
 */
public class AudioDecoder {

    private MediaCodec codec;
    private Callback callback;

    public AudioDecoder(String mime, MediaFormat format) throws IOException {
        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null, null, 0);
        codec.start();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void decode(byte[] buf, long pts) {
        // A timeout of -1 waits with no limit for a free input buffer.
        int inputIndex = codec.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            ByteBuffer buffer = CodecUtil.getInputBuffer(codec, inputIndex);
            buffer.clear();
            // buf must fit in the codec's input buffer, or ByteBuffer.put throws
            // BufferOverflowException.
            buffer.put(buf);
            codec.queueInputBuffer(inputIndex, 0, buf.length, pts, 0);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // A timeout of 0 only polls, so output that is not ready yet is picked up by a later
        // decode() or by signalEndOfStream(). Negative status codes such as a format change also
        // end the loop.
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputIndex >= 0) {
            ByteBuffer buffer = CodecUtil.getOutputBuffer(codec, outputIndex);
            byte[] outData = new byte[bufferInfo.size];
            buffer.get(outData);

            if (callback != null) {
                // Each chunk drained here is tagged with this call's pts, whereas
                // signalEndOfStream() uses the codec's own presentationTimeUs.
                callback.onDecode(outData, pts);
            }

            codec.releaseOutputBuffer(outputIndex, false);
            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * Sends end-of-stream and hands the decoder's last chunks to the callback.
     */
    public void signalEndOfStream() {
        int inputIndex = codec.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            // Each poll waits up to 10000 µs (10 ms). If nothing arrives in that time the method
            // returns, even when no end-of-stream buffer has been seen.
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            // Other negative codes, such as a format or buffer change, carry no data and just
            // trigger another poll.
            if (outputIndex < 0) {
                continue;
            }
            // The empty end-of-stream buffer is skipped here but is still released below.
            if (bufferInfo.size > 0 && callback != null) {
                ByteBuffer buffer = CodecUtil.getOutputBuffer(codec, outputIndex);
                byte[] outData = new byte[bufferInfo.size];
                buffer.get(outData);
                callback.onDecode(outData, bufferInfo.presentationTimeUs);
            }
            codec.releaseOutputBuffer(outputIndex, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
        }
    }

    public interface Callback {
        void onDecode(byte[] data, long pts);
    }
}
