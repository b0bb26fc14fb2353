/*
 * Keeps one shared android.hardware.Camera for the process, behind synchronized open and release
 * methods, so asking for a different camera id releases the held device before opening the new
 * one. It also offers two checks: the camera's private permission flag, and whether device policy
 * disables the camera.
 */
package com.weibo.xvideo.camera.util

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.hardware.Camera

import com.weibo.cd.base.util.Logger

object CameraHolder {

    /**
     * The camera currently held, or null; cameraId holds its id, and is -1 when none is held.
     */
    private var camera: Camera? = null
    private var cameraId = -1
    /**
     * Raised on each successful open and lowered on each release call.
     */
    private var openCount = 0

    @Synchronized
    fun openCamera(id: Int): Camera? {
        // Holding camera 0 and asked for camera 1: camera 0 is released first, since only one
        // device is kept.
        if (camera != null && cameraId != id) {
            camera!!.release()
            camera = null
            cameraId = -1
        }
        if (camera == null) {
            try {
                camera = Camera.open(id)
                cameraId = id
            } catch (e: Exception) {
                Logger.e("CameraHolder", "connect camera failed.", e)
                return null
            }
        } else {
            // The same id is already held, so the existing camera is reconnected instead of opened
            // again.
            try {
                camera!!.reconnect()
            } catch (e: Exception) {
                Logger.e("CameraHolder", "reconnect camera failed.")
                return null
            }
        }
        return camera.apply {
            openCount++
        }
    }

    @Synchronized
    fun releaseCamera() {
        try {
            openCount--
            camera!!.setPreviewCallback(null)
            camera!!.stopPreview()
            camera!!.release()
            camera = null
            cameraId = -1
        } catch (e: Exception) {
            Logger.e("CameraHolder", "release camera failed.")
        }
    }

    /**
     * 判断摄像头是否有权限
     */
    fun hasPermission(camera: Camera): Boolean {
        return try {
            // Reads the private mHasPermission field by reflection; if the field is missing or
            // unreadable, the method assumes permission and returns true.
            val field = camera.javaClass.getDeclaredField("mHasPermission")
            field.isAccessible = true
            field.get(camera) as Boolean
        } catch (e: Exception) {
            true
        }
    }

    fun isCameraEnabled(activity: Activity): Boolean {
        val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // A null admin asks whether any active device admin has disabled the camera.
        return !dpm.getCameraDisabled(null)
    }
}
