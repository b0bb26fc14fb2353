package com.weibo.lib.media.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.weibo.lib.glcore.FBORender;
import com.weibo.lib.glcore.RenderPipeline;
import com.weibo.lib.media.util.MediaUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Re-encodes a video through a chain of renders without a screen: each decoded frame goes through
 * the renders into the encoder. The audio track is copied as it is.
 */
public class OffscreenVideo {

    public interface IVideoRenderListener {
        /**
         * Called on the transcoding thread before each frame is drawn, with its time in µs; renders
         * may be added or removed here.
         */
        void onFrameDraw(long time);
    }

    private final String input;
    private final List<FBORender> renders = new ArrayList<>();
    private IVideoRenderListener renderListener;
    private RenderPipeline pipeline;

    public OffscreenVideo(String input) {
        this.input = input;
    }

    public void setRenderListener(IVideoRenderListener listener) {
        this.renderListener = listener;
    }

    public synchronized void addRender(FBORender render) {
        if (!renders.contains(render)) {
            renders.add(render);
            if (pipeline != null) {
                pipeline.addRender(render);
            }
        }
    }

    public synchronized void removeRender(FBORender render) {
        if (renders.remove(render) && pipeline != null) {
            pipeline.removeRender(render);
        }
    }

    public synchronized List<FBORender> getRenders() {
        return new ArrayList<>(renders);
    }

    /**
     * Blocks until the output is written; returns whether it was.
     */
    public boolean transcode(String output) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        VideoTrackTranscoder transcoder = null;
        try {
            extractor.setDataSource(input);
            MediaUtil.Track track = MediaUtil.findTracks(extractor);
            if (track == null || track.videoFormat == null) {
                return false;
            }
            MediaFormat videoFormat = track.videoFormat;
            int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION));
            }
            QueuedMuxer queuedMuxer = new QueuedMuxer(muxer);
            queuedMuxer.setMode(track.audioFormat != null ? QueuedMuxer.MODE_VIDEO_AUDIO : QueuedMuxer.MODE_VIDEO_ONLY);
            if (track.audioFormat != null) {
                queuedMuxer.setOutputFormat(QueuedMuxer.SampleType.AUDIO, track.audioFormat);
            }

            transcoder = new PipelineTranscoder(extractor, track.videoTrackIndex,
                    MediaUtil.createVideoFormat(width, height), queuedMuxer);
            transcoder.setup();
            while (!transcoder.isFinished()) {
                if (!transcoder.stepPipeline()) {
                    Thread.sleep(5);
                }
            }
            if (track.audioFormat != null) {
                copyAudio(track.audioTrackIndex, queuedMuxer);
            }
            muxer.stop();
            return true;
        } catch (Exception e) {
            Log.w("OffscreenVideo", e);
            return false;
        } finally {
            if (transcoder != null) {
                transcoder.release();
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    Log.w("OffscreenVideo", e);
                }
            }
            extractor.release();
        }
    }

    private void copyAudio(int audioTrack, QueuedMuxer queuedMuxer) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input);
            extractor.selectTrack(audioTrack);
            MediaFormat format = extractor.getTrackFormat(audioTrack);
            int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                buffer.clear();
                int count = extractor.readSampleData(buffer, 0);
                if (count < 0) {
                    break;
                }
                info.set(0, count, extractor.getSampleTime(), extractor.getSampleFlags());
                queuedMuxer.writeSampleData(QueuedMuxer.SampleType.AUDIO, buffer, info);
                extractor.advance();
            }
        } finally {
            extractor.release();
        }
    }

    /**
     * Draws each decoded frame through a pipeline: the OES input, the renders, then the encoder
     * surface.
     */
    private class PipelineTranscoder extends VideoTrackTranscoder {
        private OesInput oesInput;

        PipelineTranscoder(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat, QueuedMuxer muxer) {
            super(extractor, trackIndex, outputFormat, muxer);
        }

        @Override
        protected void onSetup(int width, int height) {
            oesInput = new OesInput();
            oesInput.setRenderSize(width, height);
            RenderPipeline p = new RenderPipeline();
            p.onSurfaceCreated(null, null);
            p.onSurfaceChanged(null, width, height);
            p.addRootRender(oesInput);
            synchronized (OffscreenVideo.this) {
                for (FBORender render : renders) {
                    p.addRender(render);
                }
                pipeline = p;
            }
            p.startRender();
        }

        @Override
        protected void onDrawFrame(int oesTextureId, float[] transformMatrix, long presentationTimeUs) {
            if (renderListener != null) {
                renderListener.onFrameDraw(presentationTimeUs);
            }
            oesInput.setFrame(oesTextureId, transformMatrix);
            pipeline.onDrawFrame(null);
        }

        @Override
        protected void onRelease() {
            if (pipeline != null) {
                pipeline.onSurfaceDestroyed();
                synchronized (OffscreenVideo.this) {
                    pipeline = null;
                }
            }
        }
    }

    /**
     * The decoded frame (an OES texture) as the pipeline's input.
     */
    private static class OesInput extends FBORender {
        private float[] matrix = new float[16];
        private int matrixLocation;

        OesInput() {
            setVertexShader(OutputSurface.OES_VERTEX_SHADER);
            setFragmentShader(OutputSurface.OES_FRAGMENT_SHADER);
        }

        void setFrame(int textureId, float[] transformMatrix) {
            inputTextureId = textureId;
            matrix = transformMatrix;
        }

        @Override
        protected void initShaderHandles() {
            super.initShaderHandles();
            matrixLocation = GLES20.glGetUniformLocation(programHandle, "u_Matrix");
        }

        @Override
        protected void passShaderValues() {
            bindVertexAttributes();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTextureId);
            GLES20.glUniform1i(textureHandle, 0);
            GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        }
    }
}
