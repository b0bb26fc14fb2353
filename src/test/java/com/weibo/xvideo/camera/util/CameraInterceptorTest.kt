/*
 * Runs the camera routes' permission interceptors through ARouter's own interceptor service, as a
 * navigation would. intercept starts the chain for a path and hands back a getter, which tests
 * poll until the chain continues or interrupts. Granted permissions let the gallery, camera,
 * framed and dance routes continue. When some are missing, the interceptor starts a permission
 * activity, and denying in that activity interrupts the route.
 */
package com.weibo.xvideo.camera.util

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import cn.ezandroid.ezpermission.PermissionActivity
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.InterceptorCallback
import com.alibaba.android.arouter.facade.service.InterceptorService
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The camera routes' permission interceptors, run as ARouter runs them (its interceptor service,
 * both interceptors in priority order).
 */
@RunWith(RobolectricTestRunner::class)
class CameraInterceptorTest {
    /**
     * Granting and asking go through this application's shadow.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Camera and audio come first and storage after; the denial results below depend on this
     * order.
     */
    private val recording = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) + storage

    /** "continue" or "interrupt", once the chain has decided. */
    private fun intercept(path: String): () -> String? {
        var result: String? = null
        // A 2 s timeout bounds how long the chain may take on this postcard.
        val postcard = Postcard(path, "camera").setTimeout(2)
        // The interceptor service is fetched through ARouter, so the registered interceptors run
        // in their priority order.
        ARouter.getInstance().navigation(InterceptorService::class.java).doInterceptions(postcard, object : InterceptorCallback {
            override fun onContinue(postcard: Postcard) {
                result = "continue"
            }

            override fun onInterrupt(exception: Throwable?) {
                result = "interrupt"
            }
        })
        // The getter reads the result at call time, so polling sees the later callback.
        return { result }
    }

    @Test
    fun grantedPermissionsLetTheRoutesThrough() {
        // The gallery route needs only storage.
        shadowOf(app).grantPermissions(*storage)
        val gallery = intercept("/camera/gallery")
        idleUntil { gallery() != null }
        assertEquals("continue", gallery())

        // Adds camera and audio, so every recording route now has what it needs.
        shadowOf(app).grantPermissions(*recording)
        for (path in listOf("/camera/camera", "/camera/framed", "/camera/dance")) {
            val route = intercept(path)
            idleUntil { route() != null }
            // The path is the failure message, naming the route that did not continue.
            assertEquals(path, "continue", route())
        }
    }

    @Test
    fun aDeniedRequestStopsTheRoute() {
        // Storage is granted but camera and audio are not, so the camera route must ask.
        shadowOf(app).grantPermissions(*storage)
        val route = intercept("/camera/camera")
        // the missing ones are asked for through the platform's dialog
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val request = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val asked = shadowOf(request).lastRequestedPermission
        // All four recording permissions are asked for, the granted storage ones included.
        assertEquals(recording.toList(), asked.requestedPermissions.toList())
        // Denies camera and audio and grants both storage permissions, with 0 as
        // PERMISSION_GRANTED, following the order asked.
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, 0, 0))

        // The permission activity finishes after the result, and the route is interrupted.
        assertTrue(request.isFinishing)
        idleUntil { route() != null }
        assertEquals("interrupt", route())
    }
}
