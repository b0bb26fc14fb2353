package com.weibo.xvideo.camera.module.framed

import android.os.Bundle
import android.view.View
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.module.common.segment.CameraBridgeData
import com.weibo.xvideo.camera.module.common.segment.CommonBeautySegment
import com.weibo.xvideo.camera.module.common.segment.CommonCountDownSegment
import com.weibo.xvideo.camera.module.common.segment.CommonMusicSegment
import com.weibo.xvideo.camera.module.common.segment.CommonPropSegment
import com.weibo.xvideo.camera.module.common.segment.CommonSpeedSegment
import com.weibo.xvideo.camera.module.framed.segment.FramedCameraSegment
import com.weibo.xvideo.camera.module.framed.segment.FramedRecordSegment
import org.greenrobot.eventbus.Subscribe

/**
 * `/camera/framed` (page `key_framed_page`): the camera beside a sample video, shot by tap or
 * long press. Extras: `key_video`, `key_music`, `key_challenge`. Composed from the
 * CameraBridgeData set: the framed camera (camera and sample side by side), speed, count-down,
 * record (the sample's sound goes into the video) and music (the sample's, shown on the music
 * button; a cut or other music comes back as a CutMusicEvent), beauty and prop (its own music
 * plays while no music is chosen).
 */
class FramedActivity : BaseActivity() {

    companion object {
        const val PAGE_KEY = "key_framed_page"
    }

    /**
     * One holder shared by the segments below, each taking its own part: countDownData, musicData,
     * beautyData or propData.
     */
    private val data = CameraBridgeData()
    private lateinit var music: CommonMusicSegment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_framed)
        val sample = intent.getStringExtra("key_video")
        val challenge = intent.getSerializableExtra("key_challenge") as? Challenge
        // This is set before the segments are built and before refresh below, so the music button
        // starts on the sample's sound. It is null when the extra is absent or not a
        // VideoDraftSound.
        data.musicData.sound = intent.getSerializableExtra("key_music") as? VideoDraftSound
        val camera = FramedCameraSegment(this, sample)
        val speed = CommonSpeedSegment(PAGE_KEY, this)
        val countDown = CommonCountDownSegment(PAGE_KEY, this, data.countDownData)
        val record = FramedRecordSegment(this, data, sample, challenge)
        // key_duration defaults to 15 when the extra is absent.
        music = CommonMusicSegment(this, data.musicData, intent.getIntExtra("key_duration", 15))
        val beauty = CommonBeautySegment(PAGE_KEY, this, data.beautyData)
        val prop = CommonPropSegment(this, data.propData, true)
        // All bridges and listeners are set before any segment's onCreate runs below.
        camera.setRecordBridge(record)
        camera.setBeautyBridge(beauty)
        camera.setPropBridge(prop)
        // two fingers zoom, a swipe changes the filter
        camera.setPreviewTouchListener(View.OnTouchListener { _, event ->
            camera.handleZoom(event)
            beauty.handleTouch(event)
            true
        })
        speed.setBridge(camera)
        record.setCameraBridge(camera)
        record.setSampleVideoBridge(camera)
        record.setCountDownBridge(countDown)
        record.setSpeedBridge(speed)
        record.setPropBridge(prop)
        record.setMusicLayout(music)
        // While a part records or counts down, the camera switch, speed and count-down stay hidden.
        fun showControls(show: Boolean) {
            if (show) camera.showControls() else camera.hideControls()
            if (show) speed.showSpeedTab() else speed.hideSpeedTab()
            if (show) countDown.showCountDown() else countDown.hideCountDown()
            if (show) beauty.showBeautyBtn() else beauty.hideBeautyBtn()
            if (show) prop.showPropBtn() else prop.hidePropBtn()
        }
        record.setRecordListener(object : FramedRecordSegment.OnRecordListener {
            override fun onRecordStart() = showControls(false)
            // The record button comes back along with the other controls.
            override fun onRecordEnd() {
                showControls(true)
                record.showRecordBtn()
            }
        })
        // When the count-down ends, recording starts and onRecordStart hides the controls again. A
        // cancel restores the controls and the record button.
        countDown.setCountDownTimeListener(CommonCountDownSegment.CountDownTimeListener(
                onStart = { showControls(false) },
                onTimeOver = { record.startRecord() },
                onCancel = { showControls(true); record.showRecordBtn() }))
        beauty.setRecordLayout(record)
        beauty.setSpeedLayout(speed)
        beauty.setMusicLayout(music)
        beauty.setPropLayout(prop)
        prop.setRecordLayoutProtocol(record)
        prop.setBeautyLayoutProtocol(beauty)
        prop.setSpeedLayoutProtocol(speed)
        prop.setMusicLayoutProtocol(music)
        // the music chosen (the sample's) turns the prop's own music off
        music.setPropBridge(prop)
        // This runs after the prop bridge is set, so the chosen music can reach the prop.
        music.refresh()
        // Segments run onCreate in the order they are added here.
        mSegments.add(camera)
        mSegments.add(speed)
        mSegments.add(countDown)
        mSegments.add(record)
        mSegments.add(music)
        mSegments.add(beauty)
        mSegments.add(prop)
        mSegments.forEach { it.onCreate() }
        // This registers only after music is assigned, so onCutMusic never meets an uninitialized
        // lateinit.
        EventBusHelper.register(this)
    }

    @Subscribe
    fun onCutMusic(event: CutMusicEvent) = music.handleCutMusic(event)

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the register at the end of onCreate.
        EventBusHelper.unregister(this)
    }
}
