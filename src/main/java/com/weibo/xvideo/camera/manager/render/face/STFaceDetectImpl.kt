/*
 * Wraps the SenseTime human-action detector behind IFaceDetect and turns its results into the
 * app's Face objects. Construction checks the license and starts loading the face model.
 * trackCamera and trackVideo then run detection on one frame buffer and map each detected face
 * through convertFaces. destroy releases the native instance.
 */
package com.weibo.xvideo.camera.manager.render.face

import android.content.Context
import android.graphics.PointF

import com.sensetime.stmobile.STMobileHumanActionNative
import com.sensetime.stmobile.model.STHumanAction
import com.weibo.xvideo.camera.util.STLicenseUtils

class STFaceDetectImpl(context: Context) : IFaceDetect {

    private val humanActionNative = STMobileHumanActionNative()
    // flags passed when the model instance is created
    private val detectConfig = 131184
    // flags passed to each detection call
    private var actionConfig = 63L

    init {
        STLicenseUtils.checkLicense(context)
        // Loading runs on its own thread, so the constructor returns before
        // createInstanceFromAssetFile has finished.
        object : Thread() {
            override fun run() {
                humanActionNative.createInstanceFromAssetFile("M_SenseME_Face_Video_5.3.3.model", detectConfig, context.assets)
            }
        }.start()
    }

    override fun destroy() {
        humanActionNative.destroyInstance()
    }

    override fun trackCamera(buffer: ByteArray, orientation: Int, width: Int, height: Int): Array<Face>? {
        // The 6 and actionConfig go straight to the native call; a null result or null faceInfos
        // makes the method return null.
        val action = humanActionNative.humanActionDetect(buffer,
                6, actionConfig,
                orientation, width, height)
        // convertFaces fills every slot, so requireNoNulls only narrows the type from Array<Face?>
        // to Array<Face>.
        return convertFaces(action)?.requireNoNulls()
    }

    override fun trackVideo(buffer: ByteArray, orientation: Int, width: Int, height: Int): Array<Face>? {
        return trackCamera(buffer, orientation, width, height)
    }

    override fun trackBitmap(buffer: ByteArray, orientation: Int, width: Int, height: Int): Array<Face>? {
        // Still-image detection is not handled here; callers always get null.
        return null
    }

    private fun convertFaces(action: STHumanAction?): Array<Face?>? {
        if (action == null || action.faceInfos == null) {
            return null
        }

        val dst = arrayOfNulls<Face>(action.faceInfos.size)
        for (i in dst.indices) {
            val stFaceInfo = action.faceInfos[i]
            val face = Face(106)
            val face106 = stFaceInfo.face106
            face.rect = face106.rect.convertToRect()
            face.roll = face106.roll
            face.pitch = face106.pitch
            face.yaw = face106.yaw
            val stPoints = face106.pointsArray
            val points = arrayOfNulls<PointF>(106)
            // Landmarks are copied into a fixed 106-slot array; slots beyond pointsArray's length
            // stay null.
            for (j in stPoints.indices) {
                points[j] = PointF()
                points[j]?.x = stPoints[j].x
                points[j]?.y = stPoints[j].y
            }
            face.points = points
            face.faceAction = stFaceInfo.faceAction.toInt()
            face.id = face106.id
            face.eyeDist = face106.eyeDist
            face.score = face106.score
            dst[i] = face
        }
        return dst
    }

    companion object
}
