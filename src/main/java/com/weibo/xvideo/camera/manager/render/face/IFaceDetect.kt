/*
 * Face detector contract used by FacesOutput: three tracking calls over raw frame bytes, each
 * returning faces or null, plus destroy.
 */
package com.weibo.xvideo.camera.manager.render.face

interface IFaceDetect {

    fun trackCamera(data: ByteArray, cameraOrientation: Int, width: Int, height: Int): Array<Face>?

    fun trackVideo(data: ByteArray, timeStamp: Int, width: Int, height: Int): Array<Face>?

    fun trackBitmap(data: ByteArray, cameraOrientation: Int, width: Int, height: Int): Array<Face>?

    fun destroy()
}
