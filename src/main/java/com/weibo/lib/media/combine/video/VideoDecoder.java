package com.weibo.lib.media.combine.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.weibo.lib.media.util.CodecUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * @class VideoDecoder
 * @desc 视频解码器
 */
public class VideoDecoder {
    /**
     * Decodes a single extractor track. decode() runs to end of stream on the calling thread, then
     * releases the codec.
     */
    private final MediaExtractor extractor;
    private final int trackIndex;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private boolean started;
    private boolean endOfInput;
    private boolean outputEnded;

    private MediaFormat outputFormat;
    private Callback callback;

    /**
     * Create, configure, and start a codec using the given extractor and track index.
     */
    public VideoDecoder(MediaExtractor extractor, int srcTrackIndex) throws IOException {
        this.extractor = extractor;
        this.trackIndex = srcTrackIndex;
        // Only this track's samples are ever queued, and feedInput() holds back when another
        // track's sample is next.
        extractor.selectTrack(this.trackIndex);

        // Create a MediaCodec decoder, and configure it with the MediaFormat from the
        // extractor.
        MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
        if (inputFormat.containsKey("rotation-degrees")) {
            // Reset the rotation so the video frames are decoded un-rotated.
            inputFormat.setInteger("rotation-degrees", 0);
        }
        String mimeType = inputFormat.getString(MediaFormat.KEY_MIME);
        codec = MediaCodec.createDecoderByType(mimeType);
        codec.configure(inputFormat, null, null, 0);
        codec.start();
        started = true;
    }

    /**
     * Returns the format for frames output by the decoder.
     * <p>
     * Returns null if the decoder has not reported an output format yet.
     */
    public MediaFormat getOutputFormat() {
        return outputFormat;
    }

    /**
     * Release the underlying decoder.
     * <p>
     * This should be called after the extraction loop has finished.
     */
    public void release() {
        if (codec != null) {
            if (started) {
                codec.stop();
            }
            codec.release();
            codec = null;
        }
        callback = null;
    }

    /**
     * Loops until end of stream reaches the output. When a round neither drains nor feeds, it
     * sleeps 10 ms instead of spinning. The codec is released on return, so decode() runs only
     * once.
     */
    public void decode(Callback callback) {
        this.callback = callback;

        while (!outputEnded) {
            boolean busy = false;
            // drain decoder output
            int status;
            // Repeats only after a format or buffers change. A handled buffer ends this loop so
            // input still gets fed each round.
            do {
                status = drainOutput();
                if (status != 0) {
                    busy = true;
                }
            } while (status == DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY);

            // feed input
            do {
                status = feedInput();
                if (status != 0) {
                    busy = true;
                }
            } while (status != 0);

            if (!busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {}
            }
        }
        release();
    }

    private static final int DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1;

    /**
     * Pass output from the decoder to the callback. This needs to be run in a loop
     * <p>
     * Returns 0 when no output is available, DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY after a
     * format or buffer change, and 2 when an output buffer was handled.
     */
    private int drainOutput() {
        if (outputEnded) {
            return 0;
        }

        // Try to get a decoder output buffer.
        int result = codec.dequeueOutputBuffer(bufferInfo, 0);

        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER: {
                // Didn't get an output buffer. Return a code indicating that the caller should try
                // again later.
                return 0;
            }
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                // Kept for getOutputFormat(). The callback receives raw buffers that need this
                // format to interpret.
                outputFormat = codec.getOutputFormat();
                break;
            }
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                break;
            default: {
                boolean render = false;
                // EOS.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // Ends the loop in decode() once this buffer is handled.
                    outputEnded = true;
                    // Never render the final frame.
                    bufferInfo.size = 0;
                }
                // Zero-size buffers, including the end-of-stream one, are released without a
                // callback.
                if (bufferInfo.size > 0) {
                    render = true;
                }
                if (render) {
                    ByteBuffer buffer = CodecUtil.getOutputBuffer(codec, result);
                    if (callback != null) {
                        callback.onCallback(buffer, bufferInfo);
                    }
                }
                // Released right after the callback, so the callback must copy anything it keeps.
                codec.releaseOutputBuffer(result, render);
                return 2;
            }
        }
        // Format or buffers changed: try draining again right away.
        return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
    }

    /**
     * Attempt to pump input data into the decoder. This needs to be called in a loop
     * <p>
     * Returns 2 when a sample was queued, otherwise 0.
     */
    private int feedInput() {
        if (endOfInput) {
            return 0;
        }
        int index;
        // We are allowed to enqueue packets only from the track we selected. First check what the next
        // packet is before actually dequeueing an input frame from the codec.
        int sampleTrackIndex = extractor.getSampleTrackIndex();
        // A negative index means no samples remain. That case still needs an input buffer to carry
        // the end-of-stream flag.
        if (sampleTrackIndex < 0 || sampleTrackIndex == trackIndex) {
            index = codec.dequeueInputBuffer(0);
            if (index < 0) {
                return 0;
            }
        } else {
            // The extractor is not advanced here, so the same sample is checked again next call.
            return 0;
        }
        // End of the stream: send an empty end-of-stream buffer.
        if (sampleTrackIndex < 0) {
            endOfInput = true;
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Returns 0 so the feed loop stops. endOfInput turns later calls into no-ops.
            return 0;
        }
        ByteBuffer buffer = CodecUtil.getInputBuffer(codec, index);
        int sampleSize = extractor.readSampleData(buffer, 0); // position = 0
        boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        // Timestamp and key-frame flag pass through from the extractor unchanged.
        codec.queueInputBuffer(index, 0, sampleSize, extractor.getSampleTime(),
                isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        extractor.advance();
        return 2;
    }

}
