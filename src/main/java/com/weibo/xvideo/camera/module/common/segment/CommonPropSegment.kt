/*
 * Runs the camera's prop picker: a bottom panel holding a five-column grid, a mask behind it and a
 * turn-off button, and applies the chosen prop to the render pipeline. Opening the panel hides the
 * beauty, speed, record, music and prop buttons through the layout protocols, and the
 * out-animation's end brings them back. useProp builds an EffectRender, adds it to data.pipeline,
 * keeps the prop and voice in data and prepares looping background audio, while trigger events
 * play one-shot sounds on a second player. cancelProp reverses this, and useProp calls it first.
 * Background audio follows the lifecycle and playBackgroundEnabled, and onDestroy releases both
 * players.
 */
package com.weibo.xvideo.camera.module.common.segment

import android.content.res.AssetFileDescriptor
import android.graphics.Rect
import android.media.MediaPlayer
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.glide.GlideUri
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.PixelUtil
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.base.data.entity.Prop
import com.weibo.xvideo.base.manager.report.ActionBHV
import com.weibo.xvideo.base.manager.report.ActionItem
import com.weibo.xvideo.base.manager.report.UserActionManager
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.render.PropManager
import com.weibo.xvideo.camera.manager.render.effect.Effect
import com.weibo.xvideo.camera.manager.render.effect.EffectRender
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.trigger.OnTriggerStartListener
import com.weibo.xvideo.camera.manager.render.sticker.trigger.TriggerEvent
import com.weibo.xvideo.camera.module.common.adapter.PropAdapter
import com.weibo.xvideo.camera.module.common.protocol.bridge.PropBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.BeautyLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.MusicLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.PropLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.RecordLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.SpeedLayoutProtocol

import java.io.IOException
import java.util.ArrayList

/**
 * Each layout protocol is optional: calls to one that was never set are skipped.
 */
class CommonPropSegment(activity: BaseActivity, data: CommonPropData, private var playBackgroundEnabled: Boolean) : BaseSegment<CommonPropData>(activity, data), PropBridge, PropLayoutProtocol {

    private val propView: TextView = mActivity.findViewById(R.id.prop)
    private val propList: RecyclerView = mActivity.findViewById(R.id.camera_prop_rv)
    private val propContainer: RelativeLayout = mActivity.findViewById(R.id.camera_prop_container)
    private val turnOffView: ImageView = mActivity.findViewById(R.id.props_turn_off)
    /**
     * The mask lies behind the panel, and a tap on it closes the list.
     */
    private val maskView: View = mActivity.findViewById(R.id.camera_list_show_mask)

    /**
     * Built in initViews, which runs from init, so it is ready before any click or onStart.
     */
    private lateinit var propAdapter: PropAdapter
    private var recordProtocol: RecordLayoutProtocol? = null
    private var beautyProtocol: BeautyLayoutProtocol? = null
    private var speedProtocol: SpeedLayoutProtocol? = null
    private var musicProtocol: MusicLayoutProtocol? = null

    private lateinit var inAnimation: Animation
    private lateinit var outAnimation: Animation
    /**
     * Plays the effect's looping audio; created on first use in prepareAudio, then reused through
     * reset.
     */
    private var audioPlayer: MediaPlayer? = null
    /**
     * Plays trigger sounds; each new sound releases the previous player and builds a fresh one.
     */
    private var triggerPlayer: MediaPlayer? = null

    init {
        initViews()
    }

    private fun initViews() {
        propView.setOnClickListener { showPropList(null) }
        // The turn-off button clears both this segment's state and the adapter's selection.
        turnOffView.setOnClickListener {
            cancelProp()
            propAdapter.cancelProp()
        }
        maskView.setOnClickListener { hidePropList() }
        propList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // Each grid item gets 24dp of space below it.
                outRect.bottom = PixelUtil.dp2px(24f)
            }
        })
        propAdapter = PropAdapter(mActivity, this)
        propList.layoutManager = GridLayoutManager(mActivity, 5)
        propList.adapter = propAdapter
        propList.setHasFixedSize(true)
        (propList.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

        // consume clicks so they do not reach the mask behind the list
        propContainer.setOnClickListener { }
        inAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_in)
        outAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_out)
        // Only the out-animation has a listener, so the panel stays on screen until sliding out
        // ends.
        outAnimation.setAnimationListener(object : Animation.AnimationListener {
            // The controls hidden on show come back: beauty, speed, record and prop (the record
            // segment brings the music button back while no part is recorded).
            override fun onAnimationEnd(animation: Animation?) {
                maskView.visibility = View.GONE
                propContainer.visibility = View.GONE
                beautyProtocol?.showBeautyBtn()
                speedProtocol?.showSpeedTab()
                recordProtocol?.showRecordBtn()
                showPropBtn()
            }

            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

        })
    }

    override fun onStart() {
        super.onStart()
        // The value is used as a prop id; a null or non-positive one skips preselection.
        val id = data.timeMillis
        if (id != null && id > 0) {
            val prop = PropManager.findPropById(id)
            // A prop already cached is selected at once; otherwise the list is opened and
            // selection waits for the download, and a failed download selects nothing.
            // Its grid position is one past its list index (the close item comes first).
            if (prop != null && prop.isZipCached) {
                // For a prop at list index 2 the selected grid position is 3.
                val selectPosition = PropManager.indexOfProp(id) + 1
                propAdapter.selectProp(prop, selectPosition)
            } else {
                // This listener runs only if showPropList starts a fetch, which needs the panel
                // hidden and the adapter empty or the list not yet loaded.
                showPropList(object : PropManager.IPropListDownListener {
                    override fun onResponse(stickers: ArrayList<Prop>) {
                        val p = PropManager.findPropById(id)
                        if (p != null) {
                            val selectPosition = PropManager.indexOfProp(id) + 1
                            propAdapter.selectProp(p, selectPosition)
                        }
                    }

                    override fun onErrorResponse(error: Exception) {}
                })
            }
        }
    }

    override fun hidePropBtn() {
        propView.visibility = View.GONE
    }

    override fun showPropBtn() {
        propView.visibility = View.VISIBLE
    }

    fun isMultiEffect(): Boolean {
        // True only for more than one effect; with no render the count is taken as 0.
        return (data.effectRender?.effect?.count ?: 0) > 1
    }

    fun nextEffect() {
        // Does nothing while no prop is applied.
        data.effectRender?.nextEffect()
    }

    override fun useProp(effect: Effect, prop: Prop) {
        // Drops the previous render and background audio before the new effect is set up.
        cancelProp()
        PropManager.clearCurrentProp()
        // The turn-off icon is the normal one while a prop is in use; cancelProp sets the
        // highlighted one.
        turnOffView.setImageResource(R.drawable.props_button_turnoff_normal)
        data.prop = prop
        data.voice = effect.voice
        val effectRender = EffectRender(this.mActivity)
        effectRender.applyEffect(effect, object : OnTriggerStartListener {
            override fun onTriggerStart(event: TriggerEvent) {
                // The first element of the event pair is cast to Sticker.Component, and any other
                // type throws ClassCastException.
                val component = event.pair.first as Sticker.Component
                if (!TextUtils.isEmpty(component.sound)) {
                    // Only one trigger sound plays at a time, since the old player is released
                    // first.
                    triggerPlayer?.release()
                    triggerPlayer = MediaPlayer()
                    // An assets path plays from the assets, any other (a downloaded prop's)
                    // from its file.
                    if (!GlideUri.ASSETS.belongsTo(component.sound)) {
                        try {
                            triggerPlayer!!.setDataSource(component.sound)
                            triggerPlayer!!.prepare()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } else {
                        val assets = mActivity.applicationContext.assets
                        var afd: AssetFileDescriptor? = null
                        try {
                            afd = assets.openFd(GlideUri.ASSETS.crop(component.sound))
                            // MediaPlayer reads the asset through this descriptor's offset and
                            // length, and the finally block closes it once setDataSource and
                            // prepare are done.
                            triggerPlayer!!.setDataSource(afd!!.fileDescriptor, afd.startOffset, afd.length)
                            triggerPlayer!!.prepare()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } finally {
                            afd?.run {
                                try {
                                    close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                    }
                    triggerPlayer!!.start()
                }
            }

        })
        // Stored in data so cancelProp, nextEffect and getProp reach the same render that the
        // pipeline draws.
        data.effectRender = effectRender
        data.pipeline.addRender(effectRender)
        this.prepareAudio(effect)
    }

    override fun cancelProp() {
        turnOffView.setImageResource(R.drawable.props_button_turnoff_hl)
        data.prop = null
        data.voice = null
        // The player is stopped only while playing, and reset in any state, so a paused player
        // drops its source too and nothing is left for resumeAudio to start.
        if (audioPlayer != null && audioPlayer!!.isPlaying) {
            audioPlayer!!.stop()
        }
        audioPlayer?.reset()
        // Called even when no render is applied, in which case null is passed.
        data.pipeline.removeRender(data.effectRender)
        data.effectRender = null
    }

    private fun hidePropList() {
        // The mask and container go GONE only in the out-animation's onAnimationEnd.
        if (propContainer.visibility == View.VISIBLE) {
            propContainer.startAnimation(outAnimation)
        }
    }

    private fun showPropList(listener: PropManager.IPropListDownListener?) {
        // Panel setup runs only when the panel is hidden, but the control buttons below are hidden
        // on every call.
        if (propContainer.visibility == View.GONE) {
            maskView.visibility = View.VISIBLE
            propContainer.visibility = View.VISIBLE
            propContainer.startAnimation(inAnimation)
            // show the cached list at once and refresh it when nothing is shown or loaded yet
            if (propAdapter.getDataCount() == 0 || !PropManager.propListLoaded) {
                propAdapter.setData(PropManager.propList)
                PropManager.fetchPropList(object : PropManager.IPropListDownListener {
                    override fun onResponse(stickers: ArrayList<Prop>) {
                        propAdapter.setData(stickers)
                        listener?.onResponse(stickers)
                    }

                    override fun onErrorResponse(error: Exception) {
                        listener?.onErrorResponse(error)
                    }

                })
            }
            // One sticker_show action is reported each time the panel opens.
            UserActionManager.reportUserAction(ActionBHV().apply {
                type = "sticker_show"
            }, ActionItem())
        }
        beautyProtocol?.hideBeautyBtn()
        speedProtocol?.hideSpeedTab()
        recordProtocol?.hideRecordBtn()
        musicProtocol?.hideMusicBtn()
        hidePropBtn()
    }

    fun setRecordLayoutProtocol(protocol: RecordLayoutProtocol) {
        recordProtocol = protocol
    }

    fun setBeautyLayoutProtocol(protocol: BeautyLayoutProtocol) {
        beautyProtocol = protocol
    }

    fun setSpeedLayoutProtocol(protocol: SpeedLayoutProtocol) {
        speedProtocol = protocol
    }

    fun setMusicLayoutProtocol(protocol: MusicLayoutProtocol) {
        musicProtocol = protocol
    }

    private fun prepareAudio(effect: Effect) {
        // The first call creates the player, and later calls reset it back to idle.
        if (audioPlayer == null) {
            audioPlayer = MediaPlayer()
        } else {
            audioPlayer!!.reset()
        }

        // With no audio the player stays reset with no source.
        if (TextUtils.isEmpty(effect.audio)) return

        try {
            audioPlayer!!.setDataSource(effect.audio)
            // prepare is synchronous, so the audio is ready before the start check below.
            audioPlayer!!.isLooping = true
            audioPlayer!!.prepare()
            // Starts only with background play enabled and the activity visible; otherwise
            // onResume or setPlayBackgroundEnable starts it later.
            if (playBackgroundEnabled && mActivity.isVisible()) {
                audioPlayer!!.start()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // A failed load leaves the player reset with no source.
            if (audioPlayer != null) {
                audioPlayer!!.stop()
                audioPlayer!!.reset()
            }
        }

    }

    private fun pauseAudio() {
        // Only a playing player is paused, and the playBackgroundEnabled flag is not checked here.
        if (audioPlayer != null && audioPlayer!!.isPlaying) {
            audioPlayer!!.pause()
        }
    }

    private fun resumeAudio() {
        // Starting needs the flag on and a player; a player paused by pauseAudio resumes where it
        // stopped.
        if (playBackgroundEnabled && audioPlayer != null) {
            audioPlayer?.start()
        }
    }

    override fun setPlayBackgroundEnable(enable: Boolean) {
        // The flag is stored first because resumeAudio reads it.
        this.playBackgroundEnabled = enable
        if (enable) {
            this.resumeAudio()
        } else {
            this.pauseAudio()
        }
    }

    override fun onResume() {
        super.onResume()
        this.resumeAudio()
    }

    override fun onPause() {
        super.onPause()
        this.pauseAudio()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both players are released and nulled, so later null checks skip them.
        audioPlayer?.apply {
            release()
            audioPlayer = null
        }
        triggerPlayer?.apply {
            release()
            triggerPlayer = null
        }
    }

    override fun setRenderPipeline(pipeline: RenderPipeline) {
        data.pipeline = pipeline
    }

    override fun getVoice(): Effect.Voice? {
        return data.voice
    }

    /**
     * Returns null once cancelProp has cleared the render.
     */
    override fun getProp(): Effect? {
        return data.effectRender?.effect
    }
}
