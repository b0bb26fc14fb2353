/*
 * Tests tap-to-focus and pinch zoom on Robolectric's shadow camera. openCamera registers a camera
 * with a given facing and sensor orientation. tap sends a single ACTION_DOWN through
 * CameraFocusController, which maps the touch from a 1080x1920 preview into the camera's
 * -1000..1000 area space. The test then reads the one focus area and the one metering area back
 * from the parameters. The pinch test sends PinchZoomHandler a second-pointer-down followed by
 * moves, and records the zoom after each event.
 */
package com.weibo.xvideo.camera.manager.render

import android.graphics.Rect
import android.hardware.Camera
import android.view.MotionEvent
import com.weibo.lib.glcore.environment.IFitView
import com.weibo.xvideo.camera.view.FocusIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class CameraControlTest {

    /**
     * Registers the info as camera 0 so Camera.open(0) returns it. Both focus and metering areas
     * are capped at one, which lets tap use single().
     */
    private fun openCamera(facing: Int, orientation: Int): Camera {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { this.facing = facing; this.orientation = orientation })
        val camera = Camera.open(0)
        shadowOf(camera.parameters).apply {
            setMaxNumFocusAreas(1)
            setMaxNumMeteringAreas(1)
        }
        return camera
    }

    /**
     * Preview size in pixels that the controller maps touch coordinates from.
     */
    private val portrait = object : IFitView {
        override fun getPreviewWidth() = 1080
        override fun getPreviewHeight() = 1920
    }

    /**
     * Returns the focus and metering rectangles, after checking that the focus indicator view was
     * made visible.
     */
    private fun tap(camera: Camera, x: Float, y: Float): kotlin.Pair<Rect, Rect> {
        val view = FocusIndicatorView(RuntimeEnvironment.getApplication())
        CameraFocusController(camera, portrait, view, 0).handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        assertEquals(android.view.View.VISIBLE, view.visibility)
        return camera.parameters.focusAreas.single().rect to camera.parameters.meteringAreas.single().rect
    }

    @Test
    fun tapFocusesTheSensorAreaUnderTheFinger() {
        // Portrait, back sensor turned 90°: the top of the screen is the sensor's left edge.
        val (focus, metering) = tap(openCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90), 540f, 0f)
        // Tapping the top centre (540, 0) lands on the sensor's left edge. The 300-wide focus
        // square is pushed inside the -1000 limit, giving -1000..-700, centred on 0 vertically.
        // The metering square is 1.5 times as large: 450 wide, so -1000..-550 and -225..225.
        assertEquals(Rect(-1000, -150, -700, 150), focus)
        assertEquals(Rect(-1000, -225, -550, 225), metering)
    }

    @Test
    fun frontCameraAreasAreMirrored() {
        // The front sensor (270°) shows mirrored: the top of the screen is its right edge, so the
        // top right corner of the screen is the sensor's top right corner.
        val (focus, _) = tap(openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270), 1080f, 0f)
        // At the top right corner, the centred 300-unit square would run past 1000 horizontally,
        // so it is clipped to 850..1000, while vertically it sits at the -1000 edge.
        assertEquals(Rect(850, -1000, 1000, -700), focus)
    }

    /**
     * Pointer 0 is at the origin and pointer 1 at x = spacing, so the distance between the fingers
     * equals spacing.
     */
    private fun pinch(action: Int, spacing: Float): MotionEvent {
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = arrayOf(MotionEvent.PointerCoords(), MotionEvent.PointerCoords().apply { x = spacing })
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun pinchZoomsOneStepPerTenPixelsWithinTheCameraRange() {
        // Zoom is made supported with a maximum of 4 and starts at 0.
        val camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90)
        val parameters = camera.parameters.apply {
            set("zoom-supported", "true")
            set("max-zoom", 4)
            zoom = 0
        }
        val handler = PinchZoomHandler()
        // Pointer down at 100 sets the baseline. 125 adds 25, two 10-pixel steps, for zoom 2. 129
        // adds only 4 more and makes no step. 136 passes the next ten, for zoom 3. 300 would go
        // far above the maximum and stops at 4. 50 stops at 0.
        val zooms = listOf(
                MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) to 100f,
                MotionEvent.ACTION_MOVE to 125f,
                // small moves add up until they make a step
                MotionEvent.ACTION_MOVE to 129f,
                MotionEvent.ACTION_MOVE to 136f,
                MotionEvent.ACTION_MOVE to 300f,
                MotionEvent.ACTION_MOVE to 50f
        ).map { (action, spacing) ->
            handler.handleZoom(pinch(action, spacing), camera, parameters)
            // The zoom is read after each event, so the list records one value per step.
            parameters.zoom
        }
        // The last two values show the zoom is held within 0..max-zoom.
        assertEquals(listOf(0, 2, 2, 3, 4, 0), zooms)
    }
}
