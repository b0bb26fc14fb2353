/*
 * Callback for whether face tracing succeeds and for when it stops.
 */
package com.weibo.xvideo.camera.manager.render.face

interface ITrackFaceListener {

    fun tracing(result: Boolean)

    fun stopTrace()

}
