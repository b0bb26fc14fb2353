/*
 * Builds the dance recording screen from segments that share one CameraSegments object, with the
 * sample video segment linked to the camera, record and speed segments. The intent's sample path,
 * music and prop id are read before the segments are made and passed in. Segments go into
 * mSegments in a fixed order, which is the order of their onCreate and onTeardown calls.
 */
package com.weibo.xvideo.camera.module.dance

import android.os.Bundle
import android.view.View
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.model.VideoEditConfig
import com.weibo.xvideo.camera.module.common.segment.BeautySegment
import com.weibo.xvideo.camera.module.common.segment.CameraSegments
import com.weibo.xvideo.camera.module.common.segment.CountDownSegment
import com.weibo.xvideo.camera.module.common.segment.PropSegment
import com.weibo.xvideo.camera.module.dance.segment.DanceCameraSegment
import com.weibo.xvideo.camera.module.dance.segment.DanceRecordSegment
import com.weibo.xvideo.camera.module.dance.segment.DanceSegment
import com.weibo.xvideo.camera.module.dance.segment.DanceSpeedSegment

/**
 * `/camera/dance` (page `key_dance_page`): records along a sample video that plays in a small
 * window. Extras: `key_video` (the sample's local path), `key_music`, `key_challenge`,
 * `key_prop_id`. Composed from the CameraSegments set: camera, sample video, speed, count-down,
 * record (the sample's sound goes into the video), beauty and prop (its own music stays off: the
 * sample plays its sound).
 */
class DanceActivity : BaseActivity() {

    companion object {
        const val PAGE_KEY = "key_dance_page"
    }

    private val data = CameraSegments()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dance)
        // getStringExtra gives null when the extra is missing, and that null is passed on to the
        // dance and record segments.
        val sample = intent.getStringExtra("key_video")
        val music = (intent.getSerializableExtra("key_music") as? VideoDraftSound)?.music
        val camera = DanceCameraSegment(this)
        val dance = DanceSegment(this, sample)
        val speed = DanceSpeedSegment(this)
        val countDown = CountDownSegment(PAGE_KEY, this, data.countDownData)
        // The music's id goes in as text and its artists are joined with ", "; with no music, all
        // of these are null.
        val record = DanceRecordSegment(this, data, sample, music?.id?.toString(), music?.image, music?.artist?.joinToString(), music?.url)
        val beauty = BeautySegment(PAGE_KEY, this, data.renderState)
        val prop = PropSegment(this, data.settings, false)
        // The prop id from the intent is stored in the shared settings' timestamp; 0 when the
        // extra is missing.
        data.settings.timestamp = intent.getLongExtra("key_prop_id", 0)
        camera.setRecordBridge(record)
        camera.setBeautyBridge(beauty)
        camera.setPropBridge(prop)
        // two fingers zoom, a swipe changes the filter, a touch focuses
        camera.setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.pointerCount > 1) camera.handlePinchZoom(event) else camera.handleFocusTouch(event)
            beauty.handleTouch(event)
            true
        })
        dance.setRecordBridge(record)
        dance.setCameraBridge(camera)
        speed.setDanceVideoBridge(dance)
        record.setCameraBridge(camera)
        record.setCountDownBridge(countDown)
        record.setDanceVideoBridge(dance)
        record.setSpeedBridge(speed)
        // While a part records or counts down, the camera switch, speed and count-down stay hidden.
        fun showControls(show: Boolean) {
            if (show) camera.showControls() else camera.hideControls()
            if (show) speed.showSpeedTab() else speed.hideSpeedTab()
            if (show) countDown.show() else countDown.hide()
            if (show) beauty.showBeautyBtn() else beauty.hideBeautyBtn()
            if (show) prop.showPropBtn() else prop.hidePropBtn()
        }
        record.setRecordListener(object : DanceRecordSegment.OnRecordListener {
            override fun onRecordStart(clip: VideoEditConfig) = showControls(false)
            override fun onRecordEnd(clip: VideoEditConfig) = showControls(true)
        })
        // When the count-down ends, the record button comes back before recording starts.
        countDown.setCountDownListener(CountDownSegment.CountDownListener(
                onStart = { showControls(false); record.hideRecordBtn() },
                onTimeOver = { record.showRecordBtn(); record.startRecording() },
                onCancel = { showControls(true); record.showRecordBtn() }))
        beauty.setRecordLayout(record)
        beauty.setPropLayout(prop)
        beauty.setSpeedLayout(speed)
        prop.setRecordLayout(record)
        prop.setBeautyLayout(beauty)
        prop.setSpeedLayout(speed)
        // The order here is the order of onCreate below and onTeardown in onDestroy.
        mSegments.add(camera)
        mSegments.add(dance)
        mSegments.add(speed)
        mSegments.add(countDown)
        mSegments.add(record)
        mSegments.add(beauty)
        mSegments.add(prop)
        mSegments.forEach { it.onCreate() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // the segments' teardown
        mSegments.forEach { it.onTeardown() }
    }
}
