package com.weibo.xvideo.camera.manager.render

import com.weibo.xvideo.camera.manager.render.face.Face

/**
 * A render that follows faces: it gets the faces found in each frame (null when none or when
 * detection is off).
 */
interface IRequireFace {
    /**
     * Implementations must accept null as well as an array of faces.
     */
    fun setFaces(faces: Array<Face>?)
}
