package com.weibo.xvideo.camera.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.weibo.cd.base.BaseApplication

/**
 * Follows the device's gravity while face detection runs: direction is the side facing down,
 * 0 upright, 1 turned left, 2 upside down, 3 turned right.
 */
object Accelerometer {

    /**
     * This keeps repeated start or stop calls from registering or unregistering twice.
     */
    private var started = false

    var direction = 0
        private set

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]
            val y = event.values[1]
            // The axis with the larger gravity part wins, and ties go to y. For example, x 9.6, y
            // 1.2 gives 1, and x -9.6 gives 3.
            direction = if (Math.abs(x) > Math.abs(y)) {
                if (x > 0) 1 else 3
            } else {
                if (y > 0) 0 else 2
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    /**
     * This is looked up on each use from the application context, so no activity is held.
     */
    private val sensorManager: SensorManager
        get() = BaseApplication.gContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    fun isStarted() = started

    fun start() {
        if (started) return
        started = true
        sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stop() {
        if (!started) return
        started = false
        sensorManager.unregisterListener(listener)
    }
}
