package com.weibo.xvideo.camera.module.dance

import android.os.Bundle
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.common.segment.CameraSegments
import com.weibo.xvideo.camera.module.common.segment.CountDownSegment
import com.weibo.xvideo.camera.module.dance.segment.DanceSpeedSegment

/**
 * `/camera/dance` (page `key_dance_page`): records along a sample video that plays in a small
 * window. Extras: `key_video` (the sample's local path), `key_music`, `key_challenge`,
 * `key_prop_id`. Composed from the CameraSegments set. Built so far: speed and count-down; the
 * camera, sample video, record, beauty and prop segments join when their render and screen
 * classes are in the build (README, files left out).
 */
class DanceActivity : BaseActivity() {

    companion object {
        const val PAGE_KEY = "key_dance_page"
    }

    private val data = CameraSegments()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dance)
        mSegments.add(DanceSpeedSegment(this))
        mSegments.add(CountDownSegment(PAGE_KEY, this, data.countDownData))
        mSegments.forEach { it.onCreate() }
    }
}
