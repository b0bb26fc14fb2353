/*
 * Builds the recording screen from segments that share one CameraSegments object, links them to
 * each other through bridge and layout setters, and adds them to mSegments. That list's order is
 * the order in which onCreate and onTeardown reach them. A music passed in the intent is written
 * to the shared selection before the segments' onCreate, so they start with it. EventBus music-cut
 * events are forwarded to the music segment between registration at the end of onCreate and
 * unregistration in onDestroy.
 */
package com.weibo.xvideo.camera.module.camera

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.model.VideoEditConfig
import com.weibo.xvideo.camera.module.camera.segment.CameraRecordSegment
import com.weibo.xvideo.camera.module.camera.segment.CameraSegment
import com.weibo.xvideo.camera.module.camera.segment.SpeedSegment
import com.weibo.xvideo.camera.module.common.segment.BeautySegment
import com.weibo.xvideo.camera.module.common.segment.CameraSegments
import com.weibo.xvideo.camera.module.common.segment.CountDownSegment
import com.weibo.xvideo.camera.module.common.segment.MusicSegment
import com.weibo.xvideo.camera.module.common.segment.PropSegment
import com.weibo.xvideo.camera.view.RecordProgressView
import org.greenrobot.eventbus.Subscribe

/**
 * `/camera/camera` (page `key_camera_page`): records parts with filters, beauty, props and music,
 * then goes on to the edit screen. Extras: `key_duration` (15 or 60 s), `key_music`.
 * Composed from the CameraSegments set: camera preview, speed, count-down, record, beauty, music
 * and prop.
 */
class CameraActivity : BaseActivity() {

    companion object {
        const val PAGE_KEY = "key_camera_page"
    }

    /**
     * Shared state: count-down, render, selection and prop settings that the segments read and
     * change.
     */
    private val data = CameraSegments()
    /**
     * Assigned in onCreate before the EventBus registration, so onCutMusic always finds it set.
     */
    private lateinit var music: MusicSegment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // The extra is in seconds and the view takes milliseconds: the default 15 gives 15000.
        findViewById<RecordProgressView>(R.id.record_progress).maxDuration = intent.getIntExtra("key_duration", 15) * 1000f
        val camera = CameraSegment(this)
        val speed = SpeedSegment(this)
        val countDown = CountDownSegment(PAGE_KEY, this, data.countDownData)
        val record = CameraRecordSegment(this, data, null, null)
        val beauty = BeautySegment(PAGE_KEY, this, data.renderState)
        music = MusicSegment(this, data.selection)
        // the prop's own music plays while no music is chosen
        val prop = PropSegment(this, data.settings, true)

        camera.setRecordBridge(record)
        camera.setBeautyBridge(beauty)
        camera.setPropBridge(prop)
        // The detector is used only for single taps, which become focus touches.
        val tap = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                camera.onFocusTouch(e)
                return true
            }
        })
        // two fingers zoom, a swipe changes the filter, a tap focuses
        camera.setPreviewTouchListener(View.OnTouchListener { _, event ->
            camera.onExposureTouch(event)
            beauty.handleTouch(event)
            tap.onTouchEvent(event)
            true
        })

        record.setCameraBridge(camera)
        record.setCountDownBridge(countDown)
        record.setSpeedBridge(speed)
        record.setMusicPlayer(music)
        record.setMusicLayout(music)
        record.setPropBridge(prop)
        // while a part records only the record button, the progress and next stay
        fun showControls(show: Boolean) {
            if (show) camera.showControls() else camera.hideControls()
            if (show) countDown.show() else countDown.hide()
            if (show) speed.showSpeedTab() else speed.hideSpeedTab()
            if (show) beauty.showBeautyBtn() else beauty.hideBeautyBtn()
            if (show) prop.showPropBtn() else prop.hidePropBtn()
            if (!show) music.hideMusicBtn()
        }
        record.setRecordListener(object : CameraRecordSegment.OnRecordListener {
            override fun onRecordStart(part: VideoEditConfig) = showControls(false)
            override fun onRecordEnd(part: VideoEditConfig) = showControls(true)
        })
        // A count-down hides the controls and the record button, starts recording when it runs
        // out, and brings both back when cancelled.
        countDown.setCountDownListener(CountDownSegment.CountDownListener(
                onStart = { showControls(false); record.hideRecordBtn() },
                onTimeOver = { record.startRecord() },
                onCancel = { showControls(true); record.showRecordBtn() }))

        beauty.setRecordLayout(record)
        beauty.setPropLayout(prop)
        beauty.setSpeedLayout(speed)
        beauty.setMusicLayout(music)
        prop.setRecordLayout(record)
        prop.setBeautyLayout(beauty)
        prop.setSpeedLayout(speed)
        prop.setMusicLayout(music)
        music.setPropBridge(prop)

        // Adding order is the order of onCreate and onTeardown for each segment.
        mSegments.add(camera)
        mSegments.add(speed)
        mSegments.add(countDown)
        mSegments.add(record)
        mSegments.add(beauty)
        mSegments.add(music)
        mSegments.add(prop)
        // a music chosen before the camera opened (a video's "use this music")
        (intent.getSerializableExtra("key_music") as? VideoDraftSound)?.let {
            // The selected music and its cut path are set before onCreate, so the segments start
            // with them.
            data.selection.selectedItem = it.music
            data.selection.itemId = it.musicCutPath
        }
        mSegments.forEach { it.onCreate() }
        // Runs after every segment's onCreate, so the music view shows the selection set above.
        music.refreshMusic()
        EventBusHelper.register(this)
    }

    @Subscribe
    fun onCutMusic(event: CutMusicEvent) {
        music.onMusicEvent(event)
    }

    /**
     * Unregisters first, so no cut-music event reaches a segment that has been torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
        // the segments' teardown
        mSegments.forEach { it.onTeardown() }
    }
}
