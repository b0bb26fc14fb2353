/*
 * Encodes raw video frames supplied as byte arrays through a MediaCodec encoder configured without
 * a surface, handing every output buffer to a Callback. The first output format is reported to the
 * QueuedMuxer as the VIDEO format. encodeFrame() queues one frame and drains all output that is
 * ready. signalEndOfStream() polls until a buffer carrying the end-of-stream flag has been passed
 * on. A single BufferInfo is shared by drainOutput() and signalEndOfStream(). setCallback should
 * precede encoding, because buffers drained while no callback is set are released unseen.
 */
package com.weibo.lib.media.combine.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.weibo.lib.media.transcode.QueuedMuxer;
import com.weibo.lib.media.util.CodecUtil;

import java.nio.ByteBuffer;

/**
 * @class VideoEncoder
 * @desc 视频编码器
 */
public class VideoEncoder {
    private MediaCodec codec;
    /**
     * The same instance is reused for every dequeue and handed to the callback, so its values are
     * overwritten on the next drain. signalEndOfStream() reads its flags to detect the end.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Set once from the first format change. A second change throws.
     */
    private MediaFormat outputFormat;

    /**
     * release() stops the codec only when this flag is set.
     */
    private boolean started;

    private Callback callback;
    private QueuedMuxer listener;

    public VideoEncoder(MediaFormat config, QueuedMuxer listener) throws Exception {
        this.listener = listener;
        String mimeType = config.getString(MediaFormat.KEY_MIME);
        codec = MediaCodec.createEncoderByType(mimeType);
        // No surface is given, so input arrives through byte buffers.
        codec.configure(config, null/*surface*/, null/*crypto*/, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        started = true;
    }

    public boolean encodeFrame(byte[] buf, int size, long pt) {
        // A timeout of -1 blocks until an input buffer is free.
        int inputIndex = codec.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            ByteBuffer buffer = CodecUtil.getInputBuffer(codec, inputIndex);
            buffer.clear();
            // Only the first size bytes of buf are copied and queued.
            buffer.put(buf, 0, size);
            codec.queueInputBuffer(inputIndex, 0, size, pt, 0);
        }

        // This is true for any non-zero drain status, including a format or buffer change (status
        // 1), so true does not prove that an encoded buffer was emitted.
        boolean hasNewFrame = false;
        // Drain encoder output until empty.
        int status;
        do {
            status = drainOutput();
            if (status != 0) {
                hasNewFrame = true;
            }
        } while (status != 0);

        return hasNewFrame;
    }

    /**
     * Sends end-of-stream and drains until the encoder's last frame, end-of-stream included, has
     * reached the callback.
     */
    public void signalEndOfStream() {
        int inputIndex = codec.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        // The loop exits once the last dequeued buffer carries the end-of-stream flag. When no
        // output is ready it sleeps 5 ms and polls again.
        while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            if (drainOutput() == 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // On interrupt the method returns before end-of-stream has been seen.
                    return;
                }
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void release() {
        // Exceptions from stop or release are printed, not thrown.
        try {
            if (codec != null) {
                if (started) {
                    codec.stop();
                }
                codec.release();
                // Setting codec to null makes a second release() do nothing.
                codec = null;
            }
            callback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when no output is available, 1 after a format or buffer change,
     * and 2 when an output buffer was handled.
     */
    private int drainOutput() {
        // Try to get an output buffer.
        int result = codec.dequeueOutputBuffer(bufferInfo, 0);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                // Wait for next loop
                return 0;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                if (outputFormat != null) {
                    throw new RuntimeException("Video output format changed twice.");
                }
                outputFormat = codec.getOutputFormat();
                // The muxer receives the encoder's actual output format before any data buffer
                // reaches the callback.
                listener.setOutputFormat(QueuedMuxer.SampleType.VIDEO, outputFormat);
                return 1;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                // Ignore this status
                return 1;
            default:
                break;
        }

        // A data buffer that arrives before any format change throws.
        if (outputFormat == null) {
            throw new RuntimeException("Could not determine actual output format.");
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // End of stream: clear the buffer info but keep its flags.
            bufferInfo.set(0, 0, 0, bufferInfo.flags);
        }

        // The callback also receives the end-of-stream buffer, with size 0 and the end-of-stream
        // flag set, so it must handle empty buffers.
        if (callback != null) {
            callback.onCallback(CodecUtil.getOutputBuffer(codec, result), bufferInfo);
        }

        // No surface is used, so the buffer is released without rendering.
        codec.releaseOutputBuffer(result, false);
        return 2;
    }

}
