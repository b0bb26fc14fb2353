/*
 * Receives frame buffers from the render pipeline, runs face detection on them and reports each
 * result to a callback. consume feeds processFrame, which detects on one frame in every
 * detectInterval and replays the last faces on the others. A missing detector or buffer reports
 * null. Width and height are the pipeline's sizes divided by ratio, and buffers hold four bytes
 * per pixel.
 */
package com.weibo.xvideo.camera.manager.render.face

import android.view.Surface
import com.weibo.lib.glcore.output.BufferOutput
import com.weibo.xvideo.camera.hardware.CameraHolder
import java.nio.ByteBuffer

class FacesOutput : BufferOutput<ByteBuffer> {

    private var detectMode = 0
    private var faceDetector: IFaceDetect? = null
    private var callback: FacesOutputCallback? = null
    private var faceMode = 2
    private var ratio = 1
    // detection runs on one frame in detectInterval; the frames between get its faces again
    private var detectInterval = 1
    private var frameCount = 0
    private var lastFaces: Array<Face>? = null

    @JvmOverloads
    constructor(ratio: Int = 1) {
        this.ratio = ratio
    }

    override fun createBuffer(width: Int, height: Int): ByteBuffer {
        return allocateBuffer(width, height)
    }

    override fun consume(data: ByteBuffer?) {
        processFrame(data)
    }

    /**
     * Maps display rotation to the detector's orientation code: ROTATION_0 gives 3, ROTATION_180
     * gives 1, ROTATION_270 gives 0 and anything else gives 2.
     */
    private val orientation: Int
        get() {
            var orientation = 2
            when (CameraHolder.getDisplayRotation()) {
                Surface.ROTATION_0 -> orientation = 3
                Surface.ROTATION_180 -> orientation = 1
                Surface.ROTATION_270 -> orientation = 0
            }
            return orientation
        }

    fun setFaceMode(faceMode: Int) {
        this.faceMode = faceMode
    }

    fun setCallback(callback: FacesOutputCallback?) {
        this.callback = callback
    }

    fun setFaceDetector(faceDetector: IFaceDetect?) {
        this.faceDetector = faceDetector
    }

    fun setDetectInterval(interval: Int) {
        // Values below 1 are raised to 1, so the modulo in processFrame never divides by zero.
        detectInterval = Math.max(1, interval)
    }

    override fun getWidth(): Int {
        // With ratio 2 and a 720-wide output, this reports 360.
        return super.getWidth() / ratio
    }

    override fun getHeight(): Int {
        return super.getHeight() / ratio
    }

    fun allocateBuffer(width: Int, height: Int): ByteBuffer {
        return ByteBuffer.allocate(width * height * 4)
    }

    fun processFrame(buffer: ByteBuffer?) {
        if (faceDetector == null || buffer == null) {
            lastFaces = null
            callback?.facesOutput(null)
        } else if (frameCount++ % detectInterval != 0) {
            callback?.facesOutput(lastFaces)
        } else {
            var faces: Array<Face>? = null
            when (detectMode) {
                FACE_VIDEO_MODE -> faces = faceDetector!!.trackVideo(buffer.array(), faceMode, getWidth(), getHeight())
                FACE_CAMERA_MODE -> faces = faceDetector!!.trackCamera(buffer.array(), orientation, getWidth(), getHeight())
                FACE_BITMAP_MODE -> {
                    // 先试当前方向，再按 3..0 试其余方向
                    val flags = intArrayOf(faceMode, 0, 0, 0)
                    // With faceMode 2 the order is 2, 3, 1, 0. faceMode must lie in 0..3;
                    // otherwise four values get written after it and overflow the array.
                    var index = 0
                    (3 downTo 0).filter { it != faceMode }.forEach {
                        flags[++index] = it
                    }
                    for (i in 0..3) {
                        faces = faceDetector!!.trackBitmap(buffer.array(), flags[i], getWidth(), getHeight())
                        if (faces != null) {
                            // The direction that found faces is kept, so the next bitmap frame
                            // tries it first.
                            faceMode = flags[i]
                            break
                        }
                    }
                }
            }
            lastFaces = faces
            callback?.facesOutput(faces)
        }
    }

    override fun destroy() {
        super.destroy()
        faceDetector?.destroy()
    }

    interface FacesOutputCallback {
        fun facesOutput(faces: Array<Face>?)
    }

    companion object {

        /*相机模式*/
        const val FACE_CAMERA_MODE = 0
        /*视频模式*/
        const val FACE_VIDEO_MODE = 1
        /*图片模式*/
        const val FACE_BITMAP_MODE = 2
    }
}
