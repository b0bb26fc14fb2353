/*
 * Plays a video through an IMediaPlayer into an external OES texture and draws each decoded frame
 * through this FBO renderer. setSource installs a configured player and calls reInitialize.
 * initWithGLContext creates the texture, SurfaceTexture and Surface, hands the Surface to the
 * player and posts prepareAsync to the main thread. When preparation finishes, the render size
 * becomes the video size and playback starts if autoPlay is set. Each new frame triggers
 * environment.requestRender, and drawFrame latches it with updateTexImage before drawing with the
 * SurfaceTexture transform applied to the texture coordinates.
 */
package com.weibo.lib.render.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.weibo.lib.glcore.FBORender;
import com.weibo.lib.glcore.environment.IGLEnvironment;
import com.weibo.lib.render.video.player.IMediaPlayer;

import java.io.IOException;

public class VideoTextureSource extends FBORender implements SurfaceTexture.OnFrameAvailableListener {
    private int _mMatrixLocation;
    private IMediaPlayer.OnCompletionListener _mOnCompletionListener;
    private IMediaPlayer.OnPreparedListener _mOnPreparedListener;
    /**
     * A 4x4 column-major matrix, refreshed from the SurfaceTexture on every draw and passed
     * untransposed to u_Matrix.
     */
    private float[] _mSurfaceMatrix = new float[16];
    private SurfaceTexture _mSurfaceTexture;
    /**
     * Read only when preparation completes; play() sets it when the player is not yet prepared.
     */
    private boolean autoPlay = true;
    private IGLEnvironment environment;
    private boolean looping;
    private IMediaPlayer mediaPlayer;
    /**
     * Set by handlePrepared and cleared by initWithGLContext and by releasePlayer.
     */
    private boolean prepared;
    private Uri sourceUri;
    private Surface surface;
    /**
     * Looping and volume are kept on this object so setSource can apply them to each new player.
     */
    private float volumeLeft = 1.0f;
    private float volumeRight = 1.0f;

    /**
     * Shaders are set before setSource because setSource calls reInitialize. An IOException from
     * setDataSource is only printed, leaving mediaPlayer assigned but without looping, volume or
     * listeners.
     */
    public VideoTextureSource(Context context, IGLEnvironment iGLRenderEnvironment, Uri uri, IMediaPlayer mediaPlayer) {
        environment = iGLRenderEnvironment;
        initShaders();
        try {
            setSource(context, uri, mediaPlayer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initShaders() {
        // Texture coordinates are multiplied by u_Matrix as (s, t, 1, 1), while positions pass
        // through unchanged.
        String vertexShaderSource = "uniform mat4 u_Matrix;\nattribute vec4 position;\nattribute vec2 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\nvoid main() {\n" +
                "   vec4 texPos = u_Matrix * vec4(inputTextureCoordinate, 1, 1);\n" +
                "   textureCoordinate = texPos.xy;\n" +
                "   gl_Position = position;\n" +
                "}\n";

        // samplerExternalOES is required because the texture receiving SurfaceTexture frames is
        // bound to GL_TEXTURE_EXTERNAL_OES.
        String fragmentShaderSource = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nuniform samplerExternalOES inputImageTexture;\nvarying vec2 textureCoordinate;\nvoid main() {\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}\n";

        setVertexShader(vertexShaderSource);
        setFragmentShader(fragmentShaderSource);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener onPreparedListener) {
        _mOnPreparedListener = onPreparedListener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener onCompletionListener) {
        _mOnCompletionListener = onCompletionListener;
    }

    /**
     * A null uri is ignored and keeps the current player; otherwise the old player is released
     * before the new one is configured.
     */
    public void setSource(Context context, Uri uri, IMediaPlayer iMediaPlayer) throws IOException {
        if (uri != null) {
            releasePlayer();
            sourceUri = uri;
            mediaPlayer = iMediaPlayer;
            mediaPlayer.setDataSource(context, sourceUri);
            mediaPlayer.setLooping(looping);
            mediaPlayer.setVolume(volumeLeft, volumeRight);
            mediaPlayer.setOnPreparedListener(player -> handlePrepared(player));
            mediaPlayer.setOnCompletionListener(player -> handleCompletion(player));
            reInitialize();
        }
    }

    /**
     * Marks the player as prepared, starts it when autoPlay is on, and sizes the output to the
     * video before notifying the listener; for example, a 1280x720 video gives a 1280x720 render
     * size.
     */
    private void handlePrepared(IMediaPlayer iMediaPlayer) {
        prepared = true;
        if (autoPlay) {
            iMediaPlayer.start();
        }
        setRenderSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        if (_mOnPreparedListener != null) {
            _mOnPreparedListener.onPrepared(iMediaPlayer);
        }
    }

    private void handleCompletion(IMediaPlayer iMediaPlayer) {
        if (_mOnCompletionListener != null) {
            _mOnCompletionListener.onCompletion(iMediaPlayer);
        }
    }

    public IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Has no effect on a player that is already prepared; it only matters when preparation
     * completes.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Stored for future players and applied at once when a player exists; setVolume does the same
     * for both channels.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(this.looping);
        }
    }

    public void setVolume(float volumeLeft, float volumeRight) {
        this.volumeLeft = volumeLeft;
        this.volumeRight = volumeRight;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(this.volumeLeft, this.volumeRight);
        }
    }

    @Override
    protected void drawFrame() {
        try {
            // Latches the newest video frame into inputTextureId; it must run on the GL thread that
            // owns the texture.
            _mSurfaceTexture.updateTexImage();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        super.drawFrame();
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        _mMatrixLocation = GLES20.glGetUniformLocation(programHandle, "u_Matrix");
    }

    @Override
    protected void initWithGLContext() {
        super.initWithGLContext();
        // Cleared because the player is prepared afresh on the new surface below.
        prepared = false;
        // A texture from an earlier setup is deleted before a new one is generated.
        if (inputTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{inputTextureId}, 0);
            inputTextureId = 0;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // Linear filtering and edge clamping are used because external textures allow neither
        // mipmap filtering nor repeat wrapping.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, (int)GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, (int)GLES20.GL_CLAMP_TO_EDGE);
        inputTextureId = textures[0];
        if (_mSurfaceTexture != null) {
            _mSurfaceTexture.release();
            _mSurfaceTexture = null;
        }
        // The SurfaceTexture is tied to the new texture id, and its listener asks for a render
        // whenever the player produces a frame.
        _mSurfaceTexture = new SurfaceTexture(inputTextureId);
        _mSurfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(_mSurfaceTexture);
        // mediaPlayer must be non-null here, so a source has to be set before GL initialization
        // runs.
        mediaPlayer.setSurface(surface);
        // Preparation is posted to the main looper only after the player has its Surface.
        new Handler(Looper.getMainLooper()).post(() -> startPreparing());
    }

    /**
     * Any exception is printed and prepared stays false, so a later play() only sets autoPlay.
     */
    private void startPreparing() {
        try {
            mediaPlayer.prepareAsync();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The callback may arrive on any thread, so it only requests a render; the frame is
        // latched later in drawFrame.
        environment.requestRender();
    }

    @Override
    protected void passShaderValues() {
        // Only the vertex attributes come from the base class; the sampler and matrix are set here
        // for the external target on unit 0.
        super.bindVertexAttributes();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTextureId);
        GLES20.glUniform1i(textureHandle, 0);
        // The transform can change from frame to frame, so it is read on every draw.
        _mSurfaceTexture.getTransformMatrix(_mSurfaceMatrix);
        GLES20.glUniformMatrix4fv(_mMatrixLocation, 1, false, _mSurfaceMatrix, 0);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Before preparation, this only sets autoPlay, so handlePrepared starts playback later.
     */
    public void play() {
        if (prepared && mediaPlayer != null) {
            mediaPlayer.start();
        } else {
            autoPlay = true;
        }
    }

    /**
     * An IllegalStateException from pausing, or from seeking in seekTo, in a state the player
     * rejects is printed rather than thrown.
     */
    public void pause() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException exp) {
                exp.printStackTrace();
            }
        }
    }

    public void seekTo(int position) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(position);
            } catch (IllegalStateException exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * sourceUri is cleared even when no player exists; prepared is reset only when a player is
     * released.
     */
    public void releasePlayer() {
        sourceUri = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
    }

    /**
     * Releases the SurfaceTexture, Surface and OES texture, then the player; the GL delete needs
     * the renderer's context to be current.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (_mSurfaceTexture != null) {
            _mSurfaceTexture.release();
            _mSurfaceTexture = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (inputTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{inputTextureId}, 0);
            inputTextureId = 0;
        }
        releasePlayer();
    }
}
