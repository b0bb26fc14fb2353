package com.weibo.lib.media.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.weibo.lib.media.util.CodecUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Re-encodes one audio track: decoder -> 16-bit PCM -> encoder -> QueuedMuxer. The output format
 * must keep the input's sample rate and channel count. Call setup(), then stepPipeline() until
 * isFinished(), then release().
 */
public class AudioTrackTranscoder {

    private static final int DRAIN_STATE_NONE = 0;
    private static final int DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1;
    private static final int DRAIN_STATE_CONSUMED = 2;

    private final MediaExtractor extractor;
    private final int trackIndex;
    private final MediaFormat outputFormat;
    private final QueuedMuxer muxer;
    private final MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
    private MediaCodec decoder;
    private MediaCodec encoder;
    private boolean extractorDone;
    private boolean decoderDone;
    private boolean encoderDone;
    private boolean decoderStarted;
    private boolean encoderStarted;
    /** Decoder output buffer being copied into the encoder, -1 when none. */
    private int pendingIndex = -1;
    private int pendingConsumed;
    private int bytesPerSecond;

    public AudioTrackTranscoder(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat, QueuedMuxer muxer) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.outputFormat = outputFormat;
        this.muxer = muxer;
    }

    public void setup() throws IOException {
        extractor.selectTrack(trackIndex);
        MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
        bytesPerSecond = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                * outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
        encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        encoderStarted = true;
        decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(inputFormat, null, null, 0);
        decoder.start();
        decoderStarted = true;
    }

    public boolean stepPipeline() {
        boolean busy = false;
        int status;
        while (drainEncoder() != DRAIN_STATE_NONE) {
            busy = true;
        }
        while (feedEncoder() != DRAIN_STATE_NONE) {
            busy = true;
        }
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
        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
        extractor.advance();
        return DRAIN_STATE_CONSUMED;
    }

    private int drainDecoder() {
        if (decoderDone || pendingIndex >= 0) {
            return DRAIN_STATE_NONE;
        }
        int result = decoder.dequeueOutputBuffer(decoderInfo, 0);
        if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return DRAIN_STATE_NONE;
        }
        if (result < 0) {
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }
        if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            decoderDone = true;
        }
        pendingIndex = result;
        pendingConsumed = 0;
        return DRAIN_STATE_CONSUMED;
    }

    /**
     * Copies decoded PCM into encoder input buffers, timing each piece by the bytes before it.
     */
    private int feedEncoder() {
        if (pendingIndex < 0) {
            return DRAIN_STATE_NONE;
        }
        int index = encoder.dequeueInputBuffer(0);
        if (index < 0) {
            return DRAIN_STATE_NONE;
        }
        boolean eos = (decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        int left = decoderInfo.size - pendingConsumed;
        if (left <= 0) {
            encoder.queueInputBuffer(index, 0, 0, decoderInfo.presentationTimeUs,
                    eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            decoder.releaseOutputBuffer(pendingIndex, false);
            pendingIndex = -1;
            return DRAIN_STATE_CONSUMED;
        }
        ByteBuffer in = CodecUtil.getInputBuffer(encoder, index);
        in.clear();
        int count = Math.min(left, in.capacity());
        ByteBuffer out = CodecUtil.getOutputBuffer(decoder, pendingIndex).duplicate();
        out.position(decoderInfo.offset + pendingConsumed);
        out.limit(decoderInfo.offset + pendingConsumed + count);
        in.put(out);
        long pts = decoderInfo.presentationTimeUs + pendingConsumed * 1000000L / bytesPerSecond;
        pendingConsumed += count;
        boolean last = pendingConsumed >= decoderInfo.size;
        encoder.queueInputBuffer(index, 0, count, pts, last && eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        if (last) {
            decoder.releaseOutputBuffer(pendingIndex, false);
            pendingIndex = -1;
        }
        return DRAIN_STATE_CONSUMED;
    }

    private int drainEncoder() {
        if (encoderDone) {
            return DRAIN_STATE_NONE;
        }
        int result = encoder.dequeueOutputBuffer(encoderInfo, 0);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return DRAIN_STATE_NONE;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                muxer.setOutputFormat(QueuedMuxer.SampleType.AUDIO, encoder.getOutputFormat());
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            default:
                break;
        }
        if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            encoder.releaseOutputBuffer(result, false);
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }
        if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            encoderDone = true;
            encoderInfo.set(0, 0, 0, encoderInfo.flags);
        }
        muxer.writeSampleData(QueuedMuxer.SampleType.AUDIO, CodecUtil.getOutputBuffer(encoder, result), encoderInfo);
        encoder.releaseOutputBuffer(result, false);
        return DRAIN_STATE_CONSUMED;
    }

    public void release() {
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
