/*
 * Recording is split over three threads. The GL thread calls drawFrame, which after the normal
 * draw copies the output texture into an encoder input surface and drains encoded video. An audio
 * thread reads PCM, optionally passes it through a swappable extra encoder, and feeds an AAC
 * codec. A finish thread ends both and stops the muxer. Both encoders write through one
 * QueuedMuxer, and encoderLock keeps the GL thread, the finish thread and releaseEncoders from
 * using the video encoder, its surfaces or the muxer at once. The synchronized start and stop
 * methods toggle the volatile recording flag that the other threads poll.
 */
package com.weibo.lib.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.weibo.lib.glcore.FilterRender;
import com.weibo.lib.glcore.GLRender;
import com.weibo.lib.media.transcode.QueuedMuxer;
import com.weibo.lib.media.util.CodecUtil;
import com.weibo.lib.media.util.MediaUtil;

import java.nio.ByteBuffer;

/**
 * A pass-through render that, while recording, also draws each frame into an H.264 encoder and
 * records the microphone to AAC, both muxed into one mp4.
 */
public class RecordableRender extends FilterRender {

    private static final String TAG = "RecordableRender";
    /**
     * Used by both the AudioRecord and the AAC encoder format, so the PCM rate and the encoded
     * rate always match.
     */
    private static final int SAMPLE_RATE = 44100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards videoEncoder, the two encoder surfaces and the muxer across the GL thread, the finish
     * thread and the thread that calls startRecording.
     */
    private final Object encoderLock = new Object();
    private String outputPath;
    private boolean recordVideo = true;
    private boolean recordAudio = true;
    private int recordWidth;
    private int recordHeight;
    private IRecordListener recordListener;
    /**
     * Read once per audio chunk on the audio thread, so a swap takes effect at the next chunk.
     */
    private volatile IAudioExtraEncoder audioExtraEncoder;
    /**
     * Polled without the monitor by the GL and audio threads, hence volatile.
     */
    private volatile boolean recording;

    private MediaMuxer muxer;
    private QueuedMuxer queuedMuxer;
    private MediaCodec videoEncoder;
    private Surface encoderSurface;
    /**
     * Created lazily on the GL thread, because only there is the render's EGL context current.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Remembered so releaseEncoders can destroy the EGL surface from a thread with no current
     * display.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    /**
     * Draws the render's texture into the encoder surface at the encoder's size.
     */
    private final GLRender copyRender = new GLRender();
    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
    private Thread audioThread;
    /**
     * Kept so the next startRecording can wait until the previous file is closed before opening a
     * new muxer.
     */
    private Thread finishThread;

    public RecordableRender() {
    }

    public RecordableRender(String outputPath, boolean recordVideo, boolean recordAudio) {
        this.outputPath = outputPath;
        this.recordVideo = recordVideo;
        this.recordAudio = recordAudio;
    }

    public void setRecordOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Size of the recorded video; by default the render's own size.
     */
    public void setRecordSize(int width, int height) {
        this.recordWidth = width;
        this.recordHeight = height;
    }

    public void setRecordListener(IRecordListener listener) {
        this.recordListener = listener;
    }

    public void setAudioExtraEncoder(IAudioExtraEncoder encoder) {
        this.audioExtraEncoder = encoder;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Prepares the encoders and the muxer; frames are recorded from the next drawn frame on.
     * Returns false when the output path is missing, recording is already on, or the encoders
     * cannot be set up.
     */
    public synchronized boolean startRecording() {
        // Turning off both video and audio counts as nothing to record, so false is returned.
        if (recording || TextUtils.isEmpty(outputPath) || (!recordVideo && !recordAudio)) {
            return false;
        }
        if (finishThread != null) {
            try {
                finishThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            finishThread = null;
        }
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            queuedMuxer = new QueuedMuxer(muxer);
            // The microphone is opened before the mode is chosen, so a missing microphone turns a
            // video-and-audio recording into video only.
            AudioRecord audioRecord = recordAudio ? createAudioRecord() : null;
            // Audio-only when video is off; video plus audio when the microphone opened; otherwise
            // video only.
            queuedMuxer.setMode(!recordVideo ? QueuedMuxer.MODE_AUDIO_ONLY
                    : audioRecord != null ? QueuedMuxer.MODE_VIDEO_AUDIO : QueuedMuxer.MODE_VIDEO_ONLY);
            if (recordVideo) {
                // A record size of zero or less falls back to the render's current size.
                int width = recordWidth > 0 ? recordWidth : getWidth();
                int height = recordHeight > 0 ? recordHeight : getHeight();
                MediaFormat format = MediaUtil.createVideoFormat(width, height);
                videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoderSurface = videoEncoder.createInputSurface();
                videoEncoder.start();
                // copyRender is sized from the width and height the format holds, so its drawing
                // fills the encoder frame.
                copyRender.setRenderSize(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            }
            // Set only after the encoders are ready, so drawFrame never sees a half-built encoder.
            // It is set before the audio thread starts, because that thread's loop runs only while
            // the flag is true.
            recording = true;
            if (audioRecord != null) {
                audioThread = new Thread(() -> recordAudio(audioRecord), "RecordableRender-audio");
                audioThread.start();
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot start recording", e);
            // Frees whatever was built before the failure, so a later start begins clean.
            releaseEncoders();
            return false;
        }
        post(IRecordListener::onStart);
        return true;
    }

    /**
     * Stops taking frames and finishes the file on a worker thread; onFinish follows.
     */
    public synchronized void stopRecording() {
        if (!recording) {
            return;
        }
        // Clearing the flag ends the audio loop and stops drawFrame from feeding the encoder.
        recording = false;
        post(IRecordListener::onStop);
        // Finishing blocks on the audio join and the end-of-stream drain, so it runs on its own
        // thread instead of the caller's.
        finishThread = new Thread(this::finish, "RecordableRender-finish");
        finishThread.start();
    }

    private void finish() {
        try {
            // The audio thread is joined first, so its end-of-stream and last samples reach the
            // muxer before the muxer stops.
            if (audioThread != null) {
                audioThread.join();
                audioThread = null;
            }
            synchronized (encoderLock) {
                if (videoEncoder != null) {
                    videoEncoder.signalEndOfInputStream();
                    // Drains until the encoder returns its end-of-stream buffer, so the last
                    // frames are written.
                    drainVideo(true);
                }
            }
            // A MediaMuxer that never started throws if stopped, e.g. when recording ended before
            // any track format arrived.
            if (queuedMuxer != null && queuedMuxer.isStarted()) {
                muxer.stop();
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot finish recording", e);
        } finally {
            // In finally, so the resources are freed and onFinish is posted even when finishing
            // failed.
            releaseEncoders();
            post(IRecordListener::onFinish);
        }
    }

    @Override
    protected void drawFrame() {
        // The normal draw runs first, so textureOutId holds this frame before it is copied.
        super.drawFrame();
        synchronized (encoderLock) {
            if (!recording || videoEncoder == null) {
                return;
            }
            try {
                drawToEncoder();
                drainVideo(false);
            } catch (RuntimeException e) {
                // A frame that fails is logged and skipped; rendering and the next frames go on.
                Log.w(TAG, "frame not recorded", e);
            }
        }
    }

    /**
     * Draws this render's texture into the encoder's surface with the current context, then
     * makes the previous surface current again.
     */
    private void drawToEncoder() {
        // The current display, context and surfaces are saved so the render's own surface can be
        // made current again afterwards.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            int[] configId = new int[1];
            // The window surface is built with the same config as the current context; otherwise
            // eglMakeCurrent with that context could fail.
            EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, configId, 0);
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                    configs, 0, 1, count, 0);
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], encoderSurface, new int[]{EGL14.EGL_NONE}, 0);
            eglDisplay = display;
        }
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
        copyRender.onTextureAcceptable(textureOutId, copyRender);
        // Stamps the frame with System.nanoTime, the same clock the audio timestamps come from
        // (divided by 1000 there), so the two tracks line up.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, System.nanoTime());
        EGL14.eglSwapBuffers(display, eglSurface);
        EGL14.eglMakeCurrent(display, draw, read, context);
    }

    private void drainVideo(boolean untilEnd) {
        while (true) {
            // Per frame the timeout is 0 and the loop returns as soon as nothing is ready. When
            // finishing, it waits 10 ms per try until end-of-stream.
            int index = videoEncoder.dequeueOutputBuffer(videoInfo, untilEnd ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                queuedMuxer.setOutputFormat(QueuedMuxer.SampleType.VIDEO, videoEncoder.getOutputFormat());
            } else if (index >= 0) {
                boolean end = (videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Codec-config buffers are not written as samples; the format reported on
                // INFO_OUTPUT_FORMAT_CHANGED carries that data.
                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && videoInfo.size > 0) {
                    queuedMuxer.writeSampleData(QueuedMuxer.SampleType.VIDEO, CodecUtil.getOutputBuffer(videoEncoder, index), videoInfo);
                }
                videoEncoder.releaseOutputBuffer(index, false);
                if (end) {
                    return;
                }
            }
        }
    }

    private AudioRecord createAudioRecord() {
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096) * 4);
            // An AudioRecord can be constructed yet uninitialized, e.g. without the record
            // permission; it is then released and null returned.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                return audioRecord;
            }
            audioRecord.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "no microphone", e);
        }
        return null;
    }

    /**
     * Microphone -> extra encoder (if any) -> AAC -> muxer, until recording stops.
     */
    private void recordAudio(AudioRecord audioRecord) {
        MediaCodec encoder = null;
        IAudioExtraEncoder extra = null;
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(MediaUtil.createAudioFormat(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, 1),
                    null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            audioRecord.startRecording();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // 2048 bytes of 16-bit mono hold 1024 samples, about 23 ms at 44100 Hz.
            byte[] pcm = new byte[2048];
            while (recording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read <= 0) {
                    continue;
                }
                // Microseconds, taken when the chunk was read.
                long pts = System.nanoTime() / 1000;
                IAudioExtraEncoder current = audioExtraEncoder;
                // setup is called once each time a different extra encoder appears.
                if (current != extra) {
                    extra = current;
                    if (extra != null) {
                        extra.setup(1, SAMPLE_RATE, 2);
                    }
                }
                ByteBuffer data = ByteBuffer.wrap(pcm, 0, read);
                if (extra != null) {
                    data = extra.encode(data);
                }
                feedAudio(encoder, data, pts, false);
                drainAudio(encoder, info, false);
            }
            // An empty buffer carrying the end-of-stream flag closes the AAC stream; the drain
            // that follows then waits for its last output.
            feedAudio(encoder, ByteBuffer.allocate(0), System.nanoTime() / 1000, true);
            drainAudio(encoder, info, true);
        } catch (Exception e) {
            Log.w(TAG, "audio not recorded", e);
        } finally {
            try {
                // stop throws if recording never started; it is swallowed so the releases below
                // still run.
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
            if (encoder != null) {
                encoder.release();
            }
            if (extra != null) {
                extra.release();
            }
        }
    }

    private void feedAudio(MediaCodec encoder, ByteBuffer data, long pts, boolean end) {
        do {
            int index;
            // Waits 10 ms per try until the codec frees an input buffer.
            while ((index = encoder.dequeueInputBuffer(10000)) < 0) {
            }
            ByteBuffer in = CodecUtil.getInputBuffer(encoder, index);
            in.clear();
            int count = Math.min(in.remaining(), data.remaining());
            // A duplicate limited to count bytes copies just what fits without moving data's own
            // limit. data's position is advanced separately.
            ByteBuffer part = data.duplicate();
            part.limit(part.position() + count);
            in.put(part);
            data.position(data.position() + count);
            // Example: 2048 bytes into 1024-byte input buffers queue two buffers with the same
            // pts. Only the last one gets the end flag. Because of do-while, empty data still
            // queues one zero-length buffer.
            encoder.queueInputBuffer(index, 0, count, pts,
                    end && !data.hasRemaining() ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        } while (data.hasRemaining());
    }

    /**
     * Same loop as drainVideo, writing to the audio track.
     */
    private void drainAudio(MediaCodec encoder, MediaCodec.BufferInfo info, boolean untilEnd) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, untilEnd ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                queuedMuxer.setOutputFormat(QueuedMuxer.SampleType.AUDIO, encoder.getOutputFormat());
            } else if (index >= 0) {
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    queuedMuxer.writeSampleData(QueuedMuxer.SampleType.AUDIO, CodecUtil.getOutputBuffer(encoder, index), info);
                }
                encoder.releaseOutputBuffer(index, false);
                if (end) {
                    return;
                }
            }
        }
    }

    private void releaseEncoders() {
        // Under the lock, so drawFrame cannot use the encoder or surfaces while they are released.
        // Each field is nulled, so a second call does nothing.
        synchronized (encoderLock) {
            if (videoEncoder != null) {
                try {
                    // stop throws on an encoder that never started, e.g. when startRecording
                    // failed after configure; release still follows.
                    videoEncoder.stop();
                } catch (IllegalStateException ignored) {
                }
                videoEncoder.release();
                videoEncoder = null;
            }
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                eglSurface = EGL14.EGL_NO_SURFACE;
            }
            if (encoderSurface != null) {
                encoderSurface.release();
                encoderSurface = null;
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (IllegalStateException ignored) {
                }
                muxer = null;
            }
        }
    }

    private void post(ListenerCall call) {
        // The listener is read once, so a later setRecordListener does not change a call already
        // posted.
        IRecordListener listener = recordListener;
        if (listener != null) {
            mainHandler.post(() -> call.call(listener));
        }
    }

    private interface ListenerCall {
        void call(IRecordListener listener);
    }

    @Override
    public void destroy() {
        super.destroy();
        // copyRender holds GL resources of its own, so it is destroyed along with this render.
        copyRender.destroy();
    }
}
