/*
 * Turns a tap on the camera preview into focus and metering requests for the legacy Camera API.
 * calculateFocusRect maps the tap from view pixels into the driver's -1000..1000 area space, using
 * the preview size from fitView and the facing and orientation of cameraId. handleTouch puts those
 * rectangles into the camera parameters and moves the indicator view over the tap. It then starts
 * autofocus, and the callback clears the indicator.
 */
package com.weibo.xvideo.camera.manager.render

import android.graphics.Rect
import android.hardware.Camera
import android.view.MotionEvent
import com.weibo.lib.glcore.environment.IFitView
import com.weibo.xvideo.camera.hardware.CameraHolder
import com.weibo.xvideo.camera.view.FocusIndicatorView

class CameraFocusController(
        private val camera: Camera,
        private val fitView: IFitView,
        private val focusView: FocusIndicatorView,
        private val cameraId: Int = CameraHolder.cameraId
) {
    private val focusSize = 300

    fun handleTouch(event: MotionEvent){
        // Stops any autofocus still running, so the new areas start a fresh cycle.
        camera.cancelAutoFocus()

        val fArea = calculateFocusRect(event.x, event.y, 1.0F)
        // The metering area is 1.5 times the focus area, so 300 units becomes 450.
        val mArea = calculateFocusRect(event.x, event.y, 1.5F)
        var parameters: Camera.Parameters? = null

        try {
            // If the parameters cannot be read, the tap changes nothing.
            parameters = camera.parameters
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (parameters != null) {
            val supportedFocusModes = parameters.supportedFocusModes
            if (supportedFocusModes != null && supportedFocusModes!!.contains("auto")) {
                parameters.setFocusMode("auto")
            }

            // On devices without focus areas, no indicator is shown and no autofocus is started.
            if (parameters.maxNumFocusAreas > 0) {
                var focusAreas: MutableList<Camera.Area?>? = ArrayList()
                focusAreas!!.add(Camera.Area(fArea, 1000))
                parameters.setFocusAreas(focusAreas)
                // Centers the indicator on the tap but keeps it inside the preview: a tap at x =
                // 20 with a 100-wide indicator gives 20 - 50 = -30, which becomes 0.
                val x = clamp(Math.round(event.x - focusView.width / 2), 0, fitView.previewWidth - focusView.width)
                val y = clamp(Math.round(event.y - focusView.height / 2), 0, fitView.previewHeight - focusView.height)
                focusView.layout(x, y, focusView.width + x, focusView.height + y)
                if (parameters.maxNumMeteringAreas > 0) {
                    focusAreas = ArrayList<Camera.Area?>()
                    focusAreas!!.add(Camera.Area(mArea, 1000))
                    parameters.setMeteringAreas(focusAreas)
                }

                try {
                    camera.setParameters(parameters)
                    focusView.showStart()
                    camera.autoFocus(object : Camera.AutoFocusCallback {
                        // Fires on success or failure alike, so the indicator is always cleared
                        // once focusing ends.
                        override fun onAutoFocus(success: Boolean, camera: Camera?) {
                            focusView.clear()
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    private fun calculateFocusRect(x: Float, y: Float, wetCoefficient: Float): Rect {
        val areaSize = (focusSize * wetCoefficient).toInt()
        // Maps view coordinates to -1000..1000 (a tap at x = 540 on a 1080-wide preview gives 0),
        // then undoes the preview's rotation and, for the front camera, its mirror, which gives
        // the camera driver's area space.
        val viewX = (x / fitView.previewWidth.toFloat() * 2000.0F - 1000.0F).toInt()
        val viewY = (y / fitView.previewHeight.toFloat() * 2000.0F - 1000.0F).toInt()
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        val degrees = CameraHolder.getDisplayRotation() * 90
        // For example, a back camera with orientation 90 on an unrotated display gives 90. A front
        // camera with orientation 270 gives (360 - 270) % 360 = 90.
        val rotation = if (front) (360 - (info.orientation + degrees) % 360) % 360 else (info.orientation - degrees + 360) % 360
        var centerX = viewX
        var centerY = viewY
        when (rotation) {
            // With rotation 90, a tap at viewX = 500, viewY = 0 becomes centerX = 0, centerY =
            // -500.
            90 -> { centerX = viewY; centerY = -viewX }
            180 -> { centerX = -viewX; centerY = -viewY }
            270 -> { centerX = -viewY; centerY = viewX }
        }
        if (front) {
            centerX = -centerX
        }
        val halfWidth = areaSize / 2
        // Near an edge the rectangle shrinks rather than shifts: centerX 950 with size 300 gives
        // left 800 and right clamp(1100) = 1000.
        val left = clamp(centerX - halfWidth, -1000, 1000)
        val top = clamp(centerY - halfWidth, -1000, 1000)
        // right and bottom are measured from the already clamped left and top
        val right = clamp(left + areaSize, -1000, 1000)
        val bottom = clamp(top + areaSize, -1000, 1000)
        return Rect(left, top, right, bottom)
    }

    /**
     * max is checked first, so when max is below min the result is max.
     */
    private fun clamp(x: Int, min: Int, max: Int): Int {
        if (x > max) {
            return max
        } else {
            return if (x < min) min else x
        }
    }

}
