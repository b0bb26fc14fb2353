package com.weibo.xvideo.camera.module.framed

import android.os.Bundle
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.common.segment.CameraBridgeData
import com.weibo.xvideo.camera.module.common.segment.CommonCountDownSegment
import com.weibo.xvideo.camera.module.common.segment.CommonSpeedSegment

/**
 * `/camera/framed` (page `key_framed_page`): the camera beside a sample video, shot by tap or
 * long press. Extras: `key_video`, `key_music`, `key_challenge`. Composed from the
 * CameraBridgeData set. Built so far: speed and count-down; the framed camera, record, beauty,
 * music and prop segments join when their render and screen classes are in the build (README,
 * files left out).
 */
class FramedActivity : BaseActivity() {

    companion object {
        const val PAGE_KEY = "key_framed_page"
    }

    private val data = CameraBridgeData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_framed)
        mSegments.add(CommonSpeedSegment(PAGE_KEY, this))
        mSegments.add(CommonCountDownSegment(PAGE_KEY, this, data.countDownData))
        mSegments.forEach { it.onCreate() }
    }
}
