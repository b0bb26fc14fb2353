package com.weibo.lib.media.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.weibo.lib.media.util.CodecUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Re-encodes one video track: decoder -> Surface (OES texture) -> GL draw -> encoder Surface ->
 * QueuedMuxer. Call setup(), then stepPipeline() until isFinished(), then release().
 */
public class VideoTrackTranscoder {

    private static final int DRAIN_STATE_NONE = 0;
    private static final int DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1;
    private static final int DRAIN_STATE_CONSUMED = 2;

    private final MediaExtractor extractor;
    private final int trackIndex;
    private final MediaFormat outputFormat;
    private final QueuedMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec decoder;
    private MediaCodec encoder;
    private InputSurface inputSurface;
    private OutputSurface outputSurface;
    private boolean extractorDone;
    private boolean decoderDone;
    private boolean encoderDone;
    private boolean decoderStarted;
    private boolean encoderStarted;

    public VideoTrackTranscoder(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat, QueuedMuxer muxer) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.outputFormat = outputFormat;
        this.muxer = muxer;
    }

    public void setup() throws IOException {
        extractor.selectTrack(trackIndex);
        encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = new InputSurface(encoder.createInputSurface());
        inputSurface.makeCurrent();
        encoder.start();
        encoderStarted = true;

        MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
        if (inputFormat.containsKey("rotation-degrees")) {
            // Frames are decoded un-rotated; the rotation stays with the container.
            inputFormat.setInteger("rotation-degrees", 0);
        }
        outputSurface = new OutputSurface();
        decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(inputFormat, outputSurface.getSurface(), null, 0);
        decoder.start();
        decoderStarted = true;
        onSetup(outputFormat.getInteger(MediaFormat.KEY_WIDTH), outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /**
     * Called once the GL context is current, before the first frame.
     */
    protected void onSetup(int width, int height) {
    }

    /**
     * Draws the decoded frame (already latched in the OES texture) into the encoder surface.
     */
    protected void onDrawFrame(int oesTextureId, float[] transformMatrix, long presentationTimeUs) {
        outputSurface.drawImage(outputFormat.getInteger(MediaFormat.KEY_WIDTH), outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /**
     * Called on the GL thread before the context goes away.
     */
    protected void onRelease() {
    }

    public boolean stepPipeline() {
        boolean busy = false;
        while (drainEncoder() != DRAIN_STATE_NONE) {
            busy = true;
        }
        int status;
        do {
            status = drainDecoder();
            if (status != DRAIN_STATE_NONE) {
                busy = true;
            }
        } while (status == DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY);
        while (drainExtractor() != DRAIN_STATE_NONE) {
            busy = true;
        }
        return busy;
    }

    public boolean isFinished() {
        return encoderDone;
    }

    private int drainExtractor() {
        if (extractorDone) {
            return DRAIN_STATE_NONE;
        }
        int sampleTrack = extractor.getSampleTrackIndex();
        if (sampleTrack >= 0 && sampleTrack != trackIndex) {
            return DRAIN_STATE_NONE;
        }
        int index = decoder.dequeueInputBuffer(0);
        if (index < 0) {
            return DRAIN_STATE_NONE;
        }
        if (sampleTrack < 0) {
            extractorDone = true;
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return DRAIN_STATE_NONE;
        }
        ByteBuffer buffer = CodecUtil.getInputBuffer(decoder, index);
        int size = extractor.readSampleData(buffer, 0);
        boolean sync = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        extractor.advance();
        return DRAIN_STATE_CONSUMED;
    }

    private int drainDecoder() {
        if (decoderDone) {
            return DRAIN_STATE_NONE;
        }
        int result = decoder.dequeueOutputBuffer(bufferInfo, 0);
        if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return DRAIN_STATE_NONE;
        }
        if (result < 0) {
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            encoder.signalEndOfInputStream();
            decoderDone = true;
            bufferInfo.size = 0;
        }
        boolean render = bufferInfo.size > 0;
        decoder.releaseOutputBuffer(result, render);
        if (render) {
            outputSurface.awaitNewImage();
            onDrawFrame(outputSurface.getTextureId(), outputSurface.getTransformMatrix(), bufferInfo.presentationTimeUs);
            inputSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000);
            inputSurface.swapBuffers();
        }
        return DRAIN_STATE_CONSUMED;
    }

    private int drainEncoder() {
        if (encoderDone) {
            return DRAIN_STATE_NONE;
        }
        int result = encoder.dequeueOutputBuffer(bufferInfo, 0);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return DRAIN_STATE_NONE;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                muxer.setOutputFormat(QueuedMuxer.SampleType.VIDEO, encoder.getOutputFormat());
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            default:
                break;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // The muxer takes the codec config from the output format.
            encoder.releaseOutputBuffer(result, false);
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            encoderDone = true;
            bufferInfo.set(0, 0, 0, bufferInfo.flags);
        }
        muxer.writeSampleData(QueuedMuxer.SampleType.VIDEO, CodecUtil.getOutputBuffer(encoder, result), bufferInfo);
        encoder.releaseOutputBuffer(result, false);
        return DRAIN_STATE_CONSUMED;
    }

    public void release() {
        if (inputSurface != null) {
            onRelease();
        }
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (decoder != null) {
            if (decoderStarted) {
                decoder.stop();
            }
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            if (encoderStarted) {
                encoder.stop();
            }
            encoder.release();
            encoder = null;
        }
    }
}
