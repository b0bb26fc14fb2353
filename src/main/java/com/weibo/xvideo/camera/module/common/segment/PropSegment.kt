/*
 * Lets the camera screen pick a prop from a five-column grid, installs the prop's effect as the
 * first filter of the shared render pipeline, and plays the prop's audio. The selection state
 * lives in the EffectSegmentData: useProp stores the pack, voice and EffectRender there,
 * cancelProp clears them, and setRenderPipeline re-adds the stored render to each new pipeline.
 * Opening the grid hides the beauty, speed, record, music and prop buttons through layout
 * protocols set from outside, and tapping the mask restores them. Lifecycle callbacks pause and
 * resume the looping background player, while a second player sounds each sticker trigger.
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
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.glide.UriScheme
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.DensityUtils
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.base.data.entity.MaterialPack
import com.weibo.xvideo.base.manager.action.ActionParam
import com.weibo.xvideo.base.manager.action.ActionReporter
import com.weibo.xvideo.base.manager.action.ItemInfo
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
 * Camera segment that shows the prop grid, applies a chosen prop as an EffectRender on the
 * render pipeline, and plays its looping background audio and per-trigger sounds.
 * playBackgroundEnabled and paused both gate background playback: audio starts only when enabled
 * and not paused.
 */
class PropSegment(
        activity: BaseActivity,
        data: EffectSegmentData,
        /**
         *道具背景音乐可被其他背景音乐影响(如拍摄配乐等)的 自定义开关
         */
        private var playBackgroundEnabled: Boolean
) : BaseSegment<EffectSegmentData>(activity, data), PropBridge, PropLayoutProtocol {

    private val propButton: TextView = activity.findViewById(R.id.prop)

    /**
     * Assigned in initViews, which init calls, so it is set before any other method runs.
     */
    private lateinit var propAdapter: PropAdapter
    private val propList: RecyclerView = activity.findViewById(R.id.camera_prop_rv)
    /**
     * Shown together with propList; a tap on it closes the grid and brings the other panels back.
     */
    private val maskView: View = activity.findViewById(R.id.camera_list_show_mask)

    /**
     * The four layout protocols stay null until their setters run; every call on them is
     * null-safe, so a missing one is skipped.
     */
    private var recordLayout: RecordLayoutProtocol? = null
    private var beautyLayout: BeautyLayoutProtocol? = null
    private var speedLayout: SpeedLayoutProtocol? = null
    private var musicLayout: MusicLayoutProtocol? = null

    /**
     * Looping player for the prop's background audio; created lazily by playEffectAudio, reset for
     * the next prop, and released by cancelProp and onTeardown.
     */
    private var propPlayer: MediaPlayer? = null

    /**
     * Player for a sticker's trigger sound; each trigger releases the previous one and builds a
     * fresh player.
     */
    private var triggerPlayer: MediaPlayer? = null

    /**
     * Set by pauseBackground and cleared by resumeBackground only when it restarts playback.
     */
    private var paused = false

    init {
        initViews()
    }

    private fun initViews() {
        // A click on the button passes no listener, so the list fetch reports only to the adapter.
        propButton.setOnClickListener { showPropList(null) }
        maskView.setOnClickListener { restorePanels() }

        propList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // Only the bottom offset changes: every cell gets 24dp below it, which makes the
                // gap between rows.
                outRect.bottom = DensityUtils.dpToPx(24F)
            }
        })

        propAdapter = PropAdapter(mActivity, this)
        // Five columns: twelve props, for example, fill two full rows and two cells of a third.
        propList.layoutManager = GridLayoutManager(mActivity, 5)
        propList.adapter = propAdapter
        propList.setHasFixedSize(true)
        (propList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    override fun onResume() {
        super.onResume()
        // Restarts the background track that onPause paused, if background play is enabled.
        resumeBackground()
        // data.timestamp is used as a prop id: a positive value selects that prop on resume; null,
        // zero or a negative value leaves the selection alone.
        data.timestamp?.let {
            if (it > 0) {
                val prop = PropManager.findPropById(it)
                // A prop whose zip is cached is selected at once; otherwise the grid is opened and
                // the selection waits for the fetched list.
                if (prop != null && prop.isZipCached) {
                    var index = PropManager.indexOfProp(it)
                    // Both branches select at PropManager's index plus one: a prop at index 3 goes
                    // to adapter position 4.
                    index++
                    propAdapter.selectProp(prop, index)
                } else {
                    showPropList(object : PropManager.IPropListDownListener {
                        override fun onResponse(stickers: ArrayList<MaterialPack>) {
                            // If the id is still missing from the fetched list, nothing is
                            // selected.
                            val prop = PropManager.findPropById(it) ?: return
                            val index = PropManager.indexOfProp(it)
                            propAdapter.selectProp(prop, index + 1)
                        }

                        override fun onErrorResponse(error: Exception) {
                            // 加载失败时不做处理
                        }
                    })
                }
            }
        }
    }

    override fun hidePropBtn() {
        propButton.visibility = View.GONE
    }

    override fun showPropBtn() {
        propButton.visibility = View.VISIBLE
    }

    /**
     * Null whenever no prop is applied, since cancelProp clears effectParams.
     */
    override fun getProp(): Effect? = data.effectParams?.effect

    fun hasMultipleEffects(): Boolean {
        val effect = getProp() ?: return false
        // True only for a count of two or more; a count of 1 gives false.
        return effect.count > 1
    }

    fun stopEffect() {
        // Calls nextEffect on the applied render; does nothing when none is applied.
        data.effectParams?.nextEffect()
    }

    override fun useProp(effect: Effect, prop: MaterialPack) {
        // Cancelling first releases the old background player and removes the old render from the
        // pipeline, so the previous prop's filter does not stay installed.
        cancelProp()
        PropManager.clearCurrentProp()
        data.baseResource = prop
        // The effect's voice is kept so getVoice can hand it out until the prop is cancelled.
        data.effectConfig = effect.voice
        val chain = EffectRender(mActivity)
        // The listener runs on each trigger event of the applied effect; a sticker with an empty
        // sound is ignored.
        chain.applyEffect(effect, object : OnTriggerStartListener {
            override fun onTriggerStart(event: TriggerEvent) {
                // The trigger's first element is cast straight to Component; any other type
                // makes this throw.
                val sticker = event.pair.first as Sticker.Component
                if (!TextUtils.isEmpty(sticker.sound)) {
                    // The previous trigger's player is released first, so a new trigger cuts off
                    // the sound still playing.
                    triggerPlayer?.run {
                        release()
                        triggerPlayer = null
                    }
                    triggerPlayer = MediaPlayer()
                    // An assets-scheme path plays from the assets, any other (a downloaded
                    // prop's) from its file.
                    if (!UriScheme.ASSETS.matches(sticker.sound)) {
                        try {
                            triggerPlayer!!.setDataSource(sticker.sound)
                            triggerPlayer!!.prepare()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } else {
                        val assets = mActivity.applicationContext.assets
                        var descriptor: AssetFileDescriptor? = null
                        try {
                            descriptor = assets.openFd(UriScheme.ASSETS.stripScheme(sticker.sound))
                            // Offset and length are passed because an asset descriptor can point
                            // into a larger packed file.
                            triggerPlayer!!.setDataSource(descriptor!!.fileDescriptor, descriptor.startOffset, descriptor.length)
                            triggerPlayer!!.prepare()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } finally {
                            // The descriptor is closed whether opening, setting the source or
                            // preparing succeeded or failed.
                            if (descriptor != null) {
                                try {
                                    descriptor.close()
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
        // Stored before being added so cancelProp and setRenderPipeline can find this render
        // later.
        data.effectParams = chain
        // at the head, before the recorder (the pipeline's last filter), so the parts record it
        data.mPipeline.addFilter(0, chain)
        // Audio comes last, after the filter is in place; it starts only when not paused and
        // background play is enabled.
        playEffectAudio(effect)
    }

    override fun cancelProp() {
        data.baseResource = null
        data.effectConfig = null
        propPlayer?.let {
            // The player is released even when paused, so its track cannot be started again;
            // playEffectAudio makes a new one.
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        propPlayer = null
        // The render is taken off the pipeline before the reference is dropped, while it can still
        // be named for removal.
        data.mPipeline.removeFilter(data.effectParams)
        data.effectParams = null
    }

    /**
     * 恢复其他界面
     */
    private fun restorePanels() {
        // The grid and mask are hidden only if shown; the other buttons are shown either way.
        if (propList.visibility == View.VISIBLE) {
            maskView.visibility = View.GONE
            propList.visibility = View.GONE
        }
        beautyLayout?.showBeautyBtn()
        speedLayout?.showSpeedTab()
        recordLayout?.showRecordBtn()
        showPropBtn()
    }

    private fun showPropList(listener: PropManager.IPropListDownListener?) {
        // Opening, loading and reporting happen only when the grid was hidden; a call while it is
        // open just hides the other buttons again.
        if (propList.visibility == View.GONE) {
            maskView.visibility = View.VISIBLE
            propList.visibility = View.VISIBLE
            // The list is reloaded when the adapter is empty or PropManager has not finished
            // loading.
            if (propAdapter.getDataCount() == 0 || !PropManager.propListLoaded) {
                // The cached list shows at once and is replaced by the fetched one when the
                // response arrives.
                propAdapter.setData(PropManager.propList)
                PropManager.fetchPropList(object : PropManager.IPropListDownListener {
                    override fun onResponse(stickers: ArrayList<MaterialPack>) {
                        propAdapter.setData(stickers)
                        // The caller's listener runs after the adapter has the new data, so
                        // onResume's selection can find the item.
                        listener?.onResponse(stickers)
                    }

                    override fun onErrorResponse(error: Exception) {
                        listener?.onErrorResponse(error)
                    }
                })
            }
            // Reports a sticker_show action with an empty item each time the grid opens.
            val actionParam = ActionParam()
            actionParam.type = "sticker_show"
            val itemInfo = ItemInfo()
            ActionReporter.report(actionParam, itemInfo)
        }
        beautyLayout?.hideBeautyBtn()
        speedLayout?.hideSpeedTab()
        recordLayout?.hideRecordBtn()
        // The music button is hidden here; restorePanels brings it back through the record
        // layout's showRecordBtn, which shows it only while nothing is recorded.
        musicLayout?.hideMusicBtn()
        hidePropBtn()
    }

    fun setRecordLayout(protocol: RecordLayoutProtocol) {
        this.recordLayout = protocol
    }

    fun setBeautyLayout(protocol: BeautyLayoutProtocol) {
        this.beautyLayout = protocol
    }

    fun setSpeedLayout(protocol: SpeedLayoutProtocol) {
        this.speedLayout = protocol
    }

    fun setMusicLayout(protocol: MusicLayoutProtocol) {
        this.musicLayout = protocol
    }

    private fun playEffectAudio(effect: Effect) {
        // One player is reused across props: reset returns it to idle so a new source can be set.
        if (propPlayer == null) {
            propPlayer = MediaPlayer()
        } else {
            propPlayer?.reset()
        }
        val audio = effect.audio
        // An empty audio path leaves the player reset and silent.
        if (!TextUtils.isEmpty(audio)) {
            try {
                propPlayer?.setDataSource(audio)
                propPlayer?.isLooping = true
                propPlayer?.prepare()
                // The track is prepared either way; playback starts here only if not paused and
                // enabled, otherwise it waits for resumeBackground.
                if (!paused && playBackgroundEnabled) {
                    propPlayer?.start()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // On a failed load the player is stopped and reset back to idle.
                propPlayer?.stop()
                propPlayer?.reset()
            }

        }
    }

    private fun pauseBackground() {
        propPlayer?.run {
            if (isPlaying) {
                pause()
            }
        }
        // paused is set even with no player, so the next resumeBackground knows to restart.
        paused = true
    }

    private fun resumeBackground() {
        // With background play disabled nothing resumes and paused stays true, so enabling it
        // later can restart the track.
        if (!playBackgroundEnabled) {
            return
        }
        if (paused) {
            propPlayer?.start()
            paused = false
        }
    }

    override fun setPlayBackgroundEnable(enable: Boolean) {
        playBackgroundEnabled = enable
        // Enabling resumes a paused track; disabling pauses it and marks it paused.
        if (enable) {
            resumeBackground()
        } else {
            pauseBackground()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Does nothing on a fresh segment, since paused starts false.
        resumeBackground()
    }

    override fun onPause() {
        super.onPause()
        // Pausing sets paused, which resumeBackground in onResume checks.
        pauseBackground()
    }

    override fun onTeardown() {
        super.onTeardown()
        // Both players are released and nulled; the render stays in data.
        propPlayer?.release()
        propPlayer = null
        triggerPlayer?.release()
        triggerPlayer = null
    }

    override fun setRenderPipeline(pipeline: RenderPipeline) {
        // Only the pipeline reference is replaced here; nothing is removed from the old pipeline.
        data.mPipeline = pipeline
        // a new pipeline (each camera open) takes the prop in use
        data.effectParams?.let { pipeline.addFilter(0, it) }
    }

    /**
     * Returns the voice stored by useProp, or null before any prop or after cancelProp.
     */
    override fun getVoice(): Effect.Voice? = data.effectConfig
}
