/*
 * Shares one android.hardware.Camera among callers by reference count. Each successful open of the
 * same id hands back the same instance after reconnecting it and adds one reference. The camera is
 * only stopped and released once close has run as many times as open succeeded. Both methods are
 * synchronized on the object, so the count, the id and the camera always change together.
 */
package com.weibo.xvideo.camera.hardware

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.hardware.Camera
import android.view.WindowManager
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger

object CameraHolder {
    private const val TAG = "CameraHolder"
    /**
     * -1 means no camera is held.
     */
    var cameraId = -1
        private set
    private var refCount = 0
    private var camera: Camera? = null

    @Synchronized
    fun open(id: Int): Camera? {
        // Asking for another id drops the held camera and resets the count to zero, whatever
        // earlier openers still hold.
        if (camera != null && cameraId != id) {
            camera!!.release()
            camera = null
            cameraId = -1
            refCount = 0
        }
        if (camera == null) {
            try {
                camera = Camera.open(id)
                cameraId = id
            } catch (e: Exception) {
                Logger.logError(TAG, "connect camera failed.", e)
                return null
            }
        } else {
            try {
                // The same id is already open, so reconnect regains it for this process. On
                // failure null is returned and the count stays unchanged.
                camera!!.reconnect()
            } catch (e: Exception) {
                Logger.logError(TAG, "reconnect camera failed.")
                return null
            }
        }
        // Only successful opens count: open(0) twice gives 2; the first close leaves 1 and
        // returns, and the second reaches 0 and releases.
        refCount++
        return camera
    }

    @Synchronized
    fun close() {
        try {
            // The camera is released when the last holder closes it; when camera is null the !!
            // throws and only the log runs.
            refCount--
            if (refCount > 0) {
                return
            }
            camera!!.setPreviewCallback(null)
            camera!!.stopPreview()
            camera!!.release()
            camera = null
            cameraId = -1
        } catch (e: Exception) {
            Logger.logError(TAG, "release camera failed.")
        }

    }

    fun isCameraEnabled(activity: Activity): Boolean {
        val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // A null admin asks whether any device admin has disabled the camera.
        return !dpm.getCameraDisabled(null)
    }

    /**
     * The screen's rotation, Surface.ROTATION_0..270.
     */
    fun getDisplayRotation(): Int {
        val windowManager = BaseApplication.gContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return windowManager.defaultDisplay.rotation
    }
}
