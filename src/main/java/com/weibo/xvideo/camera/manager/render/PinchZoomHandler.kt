/*
 * Converts changes in the distance between the first two pointers into whole-step camera zoom
 * changes. The pinch flag and the last spacing carry state from one event to the next, so a single
 * instance must receive the touch events in order.
 */
package com.weibo.xvideo.camera.manager.render

import android.hardware.Camera
import android.view.MotionEvent

/**
 * Owns all pinch-to-zoom state and parameter writes.
 * A second finger going down starts a pinch; a first finger going down ends it.
 */
class PinchZoomHandler {

    private var pinchActive = false
    private var lastSpacing = 0f

    fun handleZoom(event: MotionEvent, camera: Camera, parameters: Camera.Parameters) {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                pinchActive = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                pinchActive = true
                lastSpacing = spacing(event)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!pinchActive) return
                if (event.pointerCount < 2 || !parameters.isZoomSupported) return

                val currentSpacing = spacing(event)
                // One zoom step per 10 px change of the finger distance
                val delta = (currentSpacing - lastSpacing) / 10f
                val deltaInt = delta.toInt()
                // Example: spacing growing from 100 to 125 px gives delta 2.5, truncated to 2. A 9
                // px change truncates to 0 and returns early, keeping lastSpacing so that small
                // moves add up.
                if (deltaInt < 1 && deltaInt > -1) return

                var zoomValue = parameters.zoom + deltaInt
                // Clamps the new zoom to the range 0 to maxZoom.
                if (zoomValue > parameters.maxZoom) {
                    zoomValue = parameters.maxZoom
                }
                if (zoomValue < 0) {
                    zoomValue = 0
                }
                parameters.zoom = zoomValue

                try {
                    camera.parameters = parameters
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Updated only after a step, so the truncated remainder (5 px in the example
                // above) is dropped.
                lastSpacing = currentSpacing
            }
        }
    }

    private fun spacing(event: MotionEvent): Float {
        // Uses pointer indices 0 and 1, so only the first two fingers count.
        val x = event.getX(1) - event.getX(0)
        val y = event.getY(1) - event.getY(0)
        return Math.sqrt((x * x + y * y).toDouble()).toFloat()
    }
}
