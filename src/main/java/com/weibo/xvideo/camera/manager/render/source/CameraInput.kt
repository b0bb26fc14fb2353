/*
 * The camera's pictures reach the GL pipeline through this render. initWithGLContext runs with a
 * GL context: it creates the external texture and a SurfaceTexture on it, then starts the preview.
 * Each preview frame calls onFrameAvailable, which only asks the environment for a render. The
 * resulting drawFrame latches that frame with updateTexImage, and the base draw then calls
 * passShaderValues to bind the texture and the SurfaceTexture's current transform. destroy
 * releases the SurfaceTexture, and a later initWithGLContext builds a new one.
 */
package com.weibo.xvideo.camera.manager.render.source

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.weibo.cd.base.util.Logger
import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.environment.IGLEnvironment

/**
 * The input render of a camera pipeline: the camera previews into a SurfaceTexture bound to an
 * external OES texture, and each frame it reports is drawn into this render's frame buffer.
 * The preview size is landscape; the render size is its portrait turn (720x1280 for 1280x720).
 */
@Suppress("DEPRECATION")
class CameraInput(private val environment: IGLEnvironment, private val camera: Camera, previewSize: Camera.Size)
    : FBORender(), SurfaceTexture.OnFrameAvailableListener {

    /**
     * Null before initWithGLContext and after destroy; every use goes through ?. so it is skipped
     * then.
     */
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * The 4x4 texture transform, refreshed from the SurfaceTexture on each draw.
     */
    private val surfaceMatrix = FloatArray(16)
    private var matrixLocation = 0

    init {
        setRenderSize(previewSize.height, previewSize.width)
        // Vertex positions pass unchanged; only the texture coordinate goes through u_Matrix, so
        // the SurfaceTexture's transform decides which part of the camera buffer is sampled.
        vertexShader = "uniform mat4 u_Matrix;\nattribute vec4 position;\nattribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\nvoid main() {\n" +
                "   vec4 texPos = u_Matrix * vec4(inputTextureCoordinate, 1, 1);\n" +
                "   textureCoordinate = texPos.xy;\n   gl_Position = position;\n}\n"
        // A samplerExternalOES cannot be used without the GL_OES_EGL_image_external directive.
        fragmentShader = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n" +
                "uniform samplerExternalOES inputImageTexture;\nvarying vec2 textureCoordinate;\nvoid main() {\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}\n"
    }

    override fun initWithGLContext() {
        super.initWithGLContext()
        // When it runs again, the texture made by the earlier run is deleted before a new one is
        // generated.
        if (inputTextureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(inputTextureId), 0)
        }
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        // External OES textures take only nearest or linear filtering and clamp-to-edge wrapping,
        // so no mipmap filter may be set here.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        inputTextureId = textures[0]
        // The previous SurfaceTexture and its listener are released before the camera is pointed
        // at the new one.
        surfaceTexture?.release()
        surfaceTexture = SurfaceTexture(inputTextureId).apply {
            setOnFrameAvailableListener(this@CameraInput)
        }
        try {
            // The preview texture must be set before startPreview, or the frames have nowhere to
            // go.
            camera.setPreviewTexture(surfaceTexture)
            camera.startPreview()
        } catch (e: Exception) {
            // A camera released meanwhile (screen paused) cannot preview; the next open rebuilds.
            Logger.logError("CameraInput", "start preview failed.", e)
        }
    }

    override fun onFrameAvailable(texture: SurfaceTexture) {
        // Only asks for a draw; the frame is latched later in drawFrame.
        environment.requestRender()
    }

    override fun drawFrame() {
        try {
            // Copies the newest camera frame into inputTextureId. If this throws, the draw still
            // goes ahead with the texture's previous content.
            surfaceTexture?.updateTexImage()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.drawFrame()
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        matrixLocation = GLES20.glGetUniformLocation(programHandle, "u_Matrix")
    }

    override fun passShaderValues() {
        // Bound as external OES, not as the base class's 2D texture.
        bindVertexAttributes()
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTextureId)
        GLES20.glUniform1i(textureHandle, 0)
        // The matrix belongs to the frame latched last, so it must be read after drawFrame's
        // updateTexImage.
        surfaceTexture?.getTransformMatrix(surfaceMatrix)
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, surfaceMatrix, 0)
    }

    override fun destroy() {
        super.destroy()
        // Runs after super.destroy has freed the GL resources; setting the field to null makes
        // later calls no-ops.
        surfaceTexture?.release()
        surfaceTexture = null
    }
}
