/*
 * Wraps a native human action tracker as an IFaceDetect. The constructor checks the license and
 * then loads the model from assets on a new thread, so construction returns before loading ends.
 * Camera and video tracking both call humanActionDetect and convert its result into Face objects
 * with 106 points. Bitmap tracking always returns null.
 */
package com.weibo.xvideo.camera.manager.render.face

import android.content.Context
import android.graphics.PointF
import com.sensetime.stmobile.STMobileHumanActionNative
import com.sensetime.stmobile.model.STHumanAction
import com.weibo.xvideo.camera.util.STLicenseUtils

class SenseTimeFaceDetector(context: Context) : IFaceDetect {

    private val nativeInstance = STMobileHumanActionNative()
    // 创建实例的配置
    private val config = 131184
    // 检测配置
    private var attributes = 63L

    init {
        STLicenseUtils.checkLicense(context)
        object : Thread() {
            override fun run() {
                nativeInstance.createInstanceFromAssetFile(MODEL_NAME, config, context.assets)
            }
        }.start()
    }

    override fun destroy() {
        nativeInstance.destroyInstance()
    }

    /**
     * The native call gets the pixel format, the detection attributes and the caller's orientation
     * and size; toFaces converts its result.
     */
    override fun trackCamera(buffer: ByteArray, cameraOrientation: Int, width: Int, height: Int): Array<Face>? {
        // 6 为像素格式
        return toFaces(nativeInstance.humanActionDetect(buffer, 6, attributes, cameraOrientation, width, height))
    }

    override fun trackVideo(buffer: ByteArray, timeStamp: Int, width: Int, height: Int): Array<Face>? {
        return trackCamera(buffer, timeStamp, width, height)
    }

    /**
     * Because this returns null, FacesOutput's bitmap mode tries all four directions and then
     * reports null.
     */
    override fun trackBitmap(buffer: ByteArray, cameraOrientation: Int, width: Int, height: Int): Array<Face>? {
        // 暂不支持图片方式检测
        return null
    }

    /**
     * A null action or null faceInfos yields null rather than an empty array. Otherwise each face
     * gets a fresh Face whose points are new PointF copies, so none of the native point objects
     * are kept.
     */
    private fun toFaces(action: STHumanAction?): Array<Face>? {
        var faces: Array<Face>? = null
        if (action != null) {
            val faceInfos = action.faceInfos
            if (faceInfos != null) {
                faces = Array(faceInfos.size) {
                    val faceInfo = faceInfos[it]
                    val face = Face(106)
                    val face106 = faceInfo.face106
                    face.rect = face106.rect.convertToRect()
                    face.roll = face106.roll
                    face.pitch = face106.pitch
                    face.yaw = face106.yaw
                    val points = face106.pointsArray
                    // Sized for 106 landmarks; a pointsArray with fewer entries leaves the rest
                    // null.
                    val facePoints = arrayOfNulls<PointF>(106)
                    for (j in points.indices) {
                        facePoints[j] = PointF()
                        facePoints[j]?.let { point ->
                            point.x = points[j].x
                            point.y = points[j].y
                        }
                    }
                    face.points = facePoints
                    face.faceAction = faceInfo.faceAction.toInt()
                    face.id = face106.id
                    face.eyeDist = face106.eyeDist
                    face.score = face106.score
                    face
                }
            }
        }
        return faces
    }

    companion object {

        const val MODEL_NAME = "M_SenseME_Face_Video_5.3.3.model"

    }
}
