/*
 * Attaches a face-output stage after the last render of the pipeline and passes each detection
 * result to the filters that implement IRequireFace. Each face rectangle is first rebuilt from
 * rounded coordinates. The track listener is then told on the main looper whether a faces array
 * arrived. The detector and the accelerometer run only while some filter needs faces, and they are
 * switched on or off whenever the filter list changes. Call start() once to wire everything up.
 * The listener can be set before or after start(), because it is read each time a callback runs.
 */
package com.weibo.xvideo.camera.manager.render

import android.os.Handler
import android.os.Looper
import android.graphics.Rect
import com.weibo.cd.base.BaseApplication
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.face.FacesOutput
import com.weibo.xvideo.camera.manager.render.face.ITrackFaceListener
import com.weibo.xvideo.camera.manager.render.face.STFaceDetectImpl
import com.weibo.xvideo.camera.util.Accelerometer

class FaceDetectController(private val pipeline: RenderPipeline) {

    private var trackListener: ITrackFaceListener? = null
    private val facesOutput: FacesOutput = FacesOutput(1)
    private val handler = Handler(Looper.getMainLooper())

    fun start() {
        facesOutput.setCallback(object : FacesOutput.FacesOutputCallback {
            override fun facesOutput(faces: Array<Face>?) {
                faces?.forEach { face ->
                    face.points.forEach { point ->
                        point?.apply {
                            x = x * 1f
                            y = y * 1f
                        }
                    }
                    // This uses !!, so a face without a rect throws here before any filter
                    // receives the faces.
                    val left = Math.round(face.rect!!.left * 1f)
                    val top = Math.round(face.rect!!.top * 1f)
                    val right = Math.round(face.rect!!.right * 1f)
                    val bottom = Math.round(face.rect!!.bottom * 1f)
                    face.rect = Rect(left, top, right, bottom)
                }

                // A failure in one filter's setFaces is printed and swallowed, so the listener is
                // still notified.
                try {
                    pipeline.filterRenders.filterIsInstance<IRequireFace>().forEach { face ->
                        face.setFaces(faces)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                handler.post(object : Runnable {
                    override fun run() {
                        // This reports true for any non-null array, even an empty one, and false
                        // only when faces is null.
                        trackListener?.tracing(faces != null)
                    }
                })
            }
        })
        facesOutput.setDetectInterval(2)
        // Attached at lastRender, the output sees the frames produced after every filter in the
        // chain.
        pipeline.addOutput(pipeline.lastRender, facesOutput)
        pipeline.setOnFilterRendersChangedListener(object : RenderPipeline.OnFilterRendersChangedListener {
            override fun onFilterRendersChanged() {
                // Every change to the filter list reruns this check. Adding the first face filter
                // enables detection, and removing the last one clears the detector and calls
                // stopTrace.
                if (hasFaceRequiringFilter()) {
                    if (!Accelerometer.isStarted()) {
                        Accelerometer.start()
                    }
                    facesOutput.setFaceDetector(faceDetect)
                } else {
                    if (Accelerometer.isStarted()) {
                        Accelerometer.stop()
                    }
                    facesOutput.setFaceDetector(null)
                    trackListener?.stopTrace()
                }
            }
        })
    }

    fun setTrackListener(listener: ITrackFaceListener) {
        this.trackListener = listener
    }

    private fun hasFaceRequiringFilter() = pipeline.filterRenders.any { it is IRequireFace }

    companion object {
        // one detector (native model) for every pipeline's controller
        private val faceDetect by lazy { STFaceDetectImpl(BaseApplication.gContext) }
    }
}
