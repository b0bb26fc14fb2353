/*
 * Opens the camera, dance and framed screens through their ARouter paths from a plain caller
 * activity. open first grants the recording and storage permissions that the interceptors check.
 * It waits for the start that ARouter posts, checks the started class and the duration extra, and
 * then builds the screen from that same intent. The tests then click the count-down button and
 * read back the value each screen stores under its own key.
 */
package com.weibo.xvideo.camera.module.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.hardware.Camera
import android.widget.ImageView
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.cd.base.util.SpUtils
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.dance.DanceActivity
import com.weibo.xvideo.camera.module.framed.FramedActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/**
 * The recording screens opened through their routes, as the publish dialog opens them (the
 * permission interceptors let them through once the permissions are granted).
 */
@RunWith(RobolectricTestRunner::class)
class CameraScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Returns the screen as built from the routed intent, so tests act on the real opened
     * activity.
     */
    private fun open(path: String, screen: Class<out Activity>): Activity {
        // the camera screen loads the filter list from the API and previews the front camera
        XbaseTestKit.pointAtApi()
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // Grants camera, audio and both storage permissions to the application, before the route
        // is navigated, so no permission request comes up.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A bare activity serves as the caller, so the screen's start can be read from its shadow.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both extras ride on the route; only key_duration is checked to arrive unchanged.
        ARouter.getInstance().build(path).withInt("key_duration", 15).withString("key_video", "sample.mp4").navigation(caller)
        // The navigation finishes off the calling thread, so this waits until a start is queued.
        idleUntil { shadowOf(caller).peekNextStartedActivity() != null }
        val intent = shadowOf(caller).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        assertEquals(15, intent.getIntExtra("key_duration", 0))
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    @Test
    fun theCameraOpensFromItsRouteAndItsCountDownCyclesAndIsKept() {
        val camera = open("/camera/camera", CameraActivity::class.java)
        val countDown = camera.findViewById<ImageView>(R.id.count_down)
        // 3 s by default, then 5, off, 3
        assertEquals(listOf(5, 0, 3), (1..3).map {
            countDown.performClick()
            SpUtils.getInt("key_camera_page_count_down", -1)
        })
    }

    @Test
    fun theDanceAndFramedScreensOpenFromTheirRoutes() {
        open("/camera/dance", DanceActivity::class.java)
        val framed = open("/camera/framed", FramedActivity::class.java)
        // The framed screen's first click moves its count-down from the default to 5, as the
        // camera's does.
        framed.findViewById<ImageView>(R.id.count_down).performClick()
        // The framed screen stores its count-down through PreferenceUtil under its own key, apart
        // from the camera's.
        assertEquals(5, PreferenceUtil.getInt("key_framed_page_count_down", -1))
    }
}
