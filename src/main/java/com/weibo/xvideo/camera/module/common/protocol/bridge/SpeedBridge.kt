/*
 * Exposes a float speed and an integer speed type for callers to read.
 */
package com.weibo.xvideo.camera.module.common.protocol.bridge

interface SpeedBridge {

    fun getSpeed(): Float

    fun getSpeedType(): Int
}
