package com.weibo.xvideo.camera.module.camera

import android.os.Bundle
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.camera.segment.CameraSegment
import com.weibo.xvideo.camera.module.camera.segment.SpeedSegment
import com.weibo.xvideo.camera.module.common.segment.CameraSegments
import com.weibo.xvideo.camera.module.common.segment.CountDownSegment

/**
 * `/camera/camera` (page `key_camera_page`): records parts with filters, beauty, props and music,
 * then goes on to the edit screen. Extras: `key_duration` (15 or 60 s), `key_music`.
 * Composed from the CameraSegments set. Built so far: camera preview, speed and count-down; the
 * record, beauty, music and prop segments join when their render and screen classes are in the
 * build (README, files left out).
 */
class CameraActivity : BaseActivity() {

    companion object {
        const val PAGE_KEY = "key_camera_page"
    }

    private val data = CameraSegments()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        mSegments.add(CameraSegment(this))
        mSegments.add(SpeedSegment(this))
        mSegments.add(CountDownSegment(PAGE_KEY, this, data.countDownData))
        mSegments.forEach { it.onCreate() }
    }
}
