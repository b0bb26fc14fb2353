package com.weibo.lib.media.transcode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds samples back until every expected track has its format, then adds the tracks, starts the
 * muxer and writes the held samples in arrival order; later samples go straight through.
 */
public class QueuedMuxer {

    public enum SampleType {VIDEO, AUDIO}

    /** Video and audio tracks. */
    public static final int MODE_VIDEO_AUDIO = 0;
    /** Video track only. */
    public static final int MODE_VIDEO_ONLY = 1;
    /** Audio track only. */
    public static final int MODE_AUDIO_ONLY = 2;

    private final MediaMuxer muxer;
    private int mode = MODE_VIDEO_AUDIO;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private boolean started;
    private final List<Sample> pending = new ArrayList<>();

    public QueuedMuxer(MediaMuxer muxer) {
        this.muxer = muxer;
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void setOutputFormat(SampleType sampleType, MediaFormat format) {
        if (sampleType == SampleType.VIDEO) {
            videoFormat = format;
        } else {
            audioFormat = format;
        }
        startIfReady();
    }

    private void startIfReady() {
        boolean needVideo = mode != MODE_AUDIO_ONLY;
        boolean needAudio = mode != MODE_VIDEO_ONLY;
        if (started || (needVideo && videoFormat == null) || (needAudio && audioFormat == null)) {
            return;
        }
        if (needVideo) {
            videoTrackIndex = muxer.addTrack(videoFormat);
        }
        if (needAudio) {
            audioTrackIndex = muxer.addTrack(audioFormat);
        }
        muxer.start();
        started = true;
        for (Sample sample : pending) {
            write(sample.type, sample.data, sample.info);
        }
        pending.clear();
    }

    /**
     * Writes the sample, or keeps a copy of it until the muxer starts.
     */
    public synchronized void writeSampleData(SampleType sampleType, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (started) {
            write(sampleType, byteBuf, bufferInfo);
            return;
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(bufferInfo.size);
        ByteBuffer source = byteBuf.duplicate();
        source.limit(bufferInfo.offset + bufferInfo.size);
        source.position(bufferInfo.offset);
        copy.put(source);
        copy.flip();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        pending.add(new Sample(sampleType, copy, info));
    }

    private void write(SampleType sampleType, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        int track = sampleType == SampleType.VIDEO ? videoTrackIndex : audioTrackIndex;
        if (track < 0) {
            Log.w("QueuedMuxer", "no " + sampleType + " track in mode " + mode);
            return;
        }
        muxer.writeSampleData(track, byteBuf, bufferInfo);
    }

    private static class Sample {
        final SampleType type;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info;

        Sample(SampleType type, ByteBuffer data, MediaCodec.BufferInfo info) {
            this.type = type;
            this.data = data;
            this.info = info;
        }
    }
}
