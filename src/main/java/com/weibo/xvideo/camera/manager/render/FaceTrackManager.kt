/*
 * Connects a face detector to a render pipeline and hands the detected faces to every filter that
 * implements IRequireFace. start attaches a FacesOutput to the pipeline input and registers a
 * listener for filter-list changes. While any face filter is present, the accelerometer runs and
 * the shared detector is installed. Otherwise both are turned off and the tracking listener is
 * told to stop. Each face callback rebuilds the face rectangles, reports whether faces arrived,
 * and pushes the faces, or null, to the face filters.
 */
package com.weibo.xvideo.camera.manager.render

import android.graphics.Rect
import com.weibo.cd.base.BaseApplication
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.face.FacesOutput
import com.weibo.xvideo.camera.manager.render.face.ITrackFaceListener
import com.weibo.xvideo.camera.manager.render.face.SenseTimeFaceDetector
import com.weibo.xvideo.camera.util.Accelerometer

class FaceTrackManager(private val mPipeline: RenderPipeline) {

    private var trackingListener: ITrackFaceListener? = null
    private val facesOutput = FacesOutput(1)

    fun start() {
        facesOutput.setCallback(object : FacesOutput.FacesOutputCallback {
            override fun facesOutput(faces: Array<Face>?) {
                if (faces != null) {
                    for (f in faces) {
                        for (pointF in f.points) {
                            if (pointF == null) {
                                continue
                            }
                            pointF.x = pointF.x * 1f
                            pointF.y = pointF.y * 1f
                        }
                        val rect = f.rect!!
                        val left = Math.round(rect.left * 1f)
                        val top = Math.round(rect.top * 1f)
                        val right = Math.round(rect.right * 1f)
                        val bottom = Math.round(rect.bottom * 1f)
                        f.rect = Rect(left, top, right, bottom)
                    }
                }
                // Reports true whenever an array arrived, even an empty one.
                trackingListener?.tracing(faces != null)
                // The filter list is read again on every callback, so filters added after start
                // receive faces without any re-registration.
                val filters = mPipeline.filterRenders.filterIsInstance<IRequireFace>()
                filters.forEach { it.setFaces(faces) }
            }
        })
        facesOutput.setFaceMode(2)
        mPipeline.addOutput(mPipeline.input, facesOutput)
        mPipeline.setOnFilterRendersChangedListener(object : RenderPipeline.OnFilterRendersChangedListener {
            override fun onFilterRendersChanged() {
                if (hasFaceFilters()) {
                    if (!Accelerometer.isStarted()) {
                        Accelerometer.start()
                    }
                    facesOutput.setFaceDetector(faceDetector)
                } else {
                    if (Accelerometer.isStarted()) {
                        Accelerometer.stop()
                    }
                    facesOutput.setFaceDetector(null)
                    trackingListener?.stopTrace()
                }
            }
        })
    }

    /**
     * The callbacks read this field each time they run, so it can be set before or after start.
     */
    fun setTrackFaceListener(listener: ITrackFaceListener) {
        trackingListener = listener
    }

    private fun hasFaceFilters(): Boolean {
        return mPipeline.filterRenders.any { it is IRequireFace }
    }

    companion object {
        // one detector (native model) for every pipeline's tracker
        private val faceDetector by lazy { SenseTimeFaceDetector(BaseApplication.gContext) }
    }
}
