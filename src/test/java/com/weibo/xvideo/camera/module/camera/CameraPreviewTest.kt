/*
 * Robolectric tests that open the camera screen with a front camera registered on ShadowCamera,
 * then read the render pipeline held by its TextureFitView. The first test builds CameraActivity
 * through setup, so the whole create-to-resume sequence has run before the pipeline is inspected.
 * The second reuses CameraRecordTest.Screen, pauses and resumes its controller, and checks that
 * resume rebuilds face output and restarts Accelerometer.
 */
package com.weibo.xvideo.camera.module.camera

import android.hardware.Camera
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.media.record.RecordableRender
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.render.face.FacesOutput
import com.weibo.xvideo.camera.manager.render.source.CameraInput
import com.weibo.xvideo.camera.util.Accelerometer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class CameraPreviewTest {
    @Test
    fun openingTheCameraScreenBuildsThePreviewPipelineIntoItsView() {
        // the camera screen's beauty panel loads the filter list from the API
        XbaseTestKit.pointAtApi()
        // Camera id 1 is registered as front-facing before the activity is built, because the
        // screen opens its camera during setup.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val pipeline = activity.findViewById<TextureFitView>(R.id.camera_texture_view).renderPipeline
        // camera -> recorder -> view, rendering; the input is the 1280x720 preview turned upright
        assertTrue(pipeline.input is CameraInput)
        // Width 720 and height 1280 are the 1280x720 preview's sides swapped, giving an upright
        // portrait frame.
        assertEquals(listOf(720, 1280), listOf(pipeline.input.width, pipeline.input.height))
        assertTrue(pipeline.lastRender is RecordableRender)
        assertTrue(pipeline.isRendering)
    }

    @Test
    fun afterAPauseTheNewPreviewTracksTheFacesItsBeautyNeeds() {
        val screen = CameraRecordTest.Screen(15)
        screen.controller.pause()
        // The sensor is stopped by hand between pause and resume, so the isStarted check later
        // proves that resume started it again.
        Accelerometer.stop()
        screen.controller.resume()
        // the face and eye levels (on by default) go into a preview whose detection runs
        assertTrue(screen.pipeline.renders.any { it is FacesOutput })
        assertTrue(Accelerometer.isStarted())
    }
}
