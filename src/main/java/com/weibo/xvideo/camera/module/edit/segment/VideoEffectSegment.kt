/*
 * Connects the edit screen with the video effect screen and keeps the draft in step with what the
 * user picks there. A click on the effect button copies the current video, music, beauty levels
 * and filter into a config and opens the effect screen with request code 5. When that screen
 * returns, the shared history in VideoEffectManager is written into the draft's effect list and
 * the seek bar sequence. A reverse effect then reverses the video before the player reloads.
 * restoreEffects rebuilds that history from a saved draft, and onDestroy releases the manager.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.app.Activity
import android.content.Intent
import android.view.View
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.ToastUtils
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.module.draft.VideoDraftEffect
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.media.VideoProcessManager
import com.weibo.xvideo.camera.manager.render.VideoEffectManager
import com.weibo.xvideo.camera.module.edit.segment.protocol.VideoPlayerProtocol
import com.weibo.xvideo.camera.module.effect.VideoEffectActivity
import com.weibo.xvideo.camera.view.SequenceSeekBar

/**
 * recordType is passed unchanged to the effect screen as videoType.
 */
class VideoEffectSegment(activity: BaseActivity, data: VideoEditData, private val recordType: Int) : BaseSegment<VideoEditData>(activity, data) {

    /**
     * Set through setPlayerProtocol; until then the reload calls after an effect change are
     * skipped by the null-safe calls.
     */
    private var playerProtocol: VideoPlayerProtocol? = null

    init {
        activity.findViewById<View>(R.id.effect_btn).setOnClickListener {
            val config = VideoEffectActivity.VideoEffectConfig()
            config.keepVideoAudio = mData.keepVideoAudio
            config.videoPath = mData.videoPath
            config.musicPath = mData.musicPath
            val whiteFilter = mData.whiteFilter
            // A beauty option is only marked as used when its filter exists; its level is read by
            // casting the render to IAdjustable, which throws ClassCastException if the render
            // does not implement it.
            if (whiteFilter != null) {
                config.useWhite = true
                config.whiteLevel = (whiteFilter.render as IAdjustable).progress
            }
            val buffingFilter = mData.buffingFilter
            if (buffingFilter != null) {
                config.useBuffing = true
                config.buffingLevel = (buffingFilter.render as IAdjustable).progress
            }
            val largeEyeFilter = mData.eyeFilter
            if (largeEyeFilter != null) {
                config.useLargeEye = true
                config.largeEyeLevel = (largeEyeFilter.render as IAdjustable).progress
            }
            val shapeFaceFilter = mData.faceShapeFilter
            if (shapeFaceFilter != null) {
                config.useShapeFace = true
                config.shapeFaceLevel = (shapeFaceFilter.render as IAdjustable).progress
            }
            val filter = mData.filter
            if (filter != null) {
                config.useFilter = true
                config.filterId = filter.type
            }
            config.videoType = recordType
            // request code 5 is handled in onActivityResult
            VideoEffectActivity.start(mActivity, config, 5)
        }
    }

    fun setPlayerProtocol(videoPlayerProtocol: VideoPlayerProtocol) {
        playerProtocol = videoPlayerProtocol
    }

    /**
     * Replaces the manager's history and the seek bar sequence with those rebuilt from the draft;
     * a draft with no reverse and no effects changes neither.
     */
    fun restoreEffects() {
        val history = buildHistory(mData.draft)
        if (history != null) {
            VideoEffectManager.setHistory(history)
            mData.sequence.clear()
            mData.sequence.update(history.sequences)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        VideoEffectManager.release()
    }

    private fun buildHistory(draft: VideoDraft): VideoEffectManager.History? {
        // && binds tighter than ||, so this reads as: the draft is reversed, or its effect list is
        // non-null and non-empty.
        if (draft.isReverse || draft.effects != null && draft.effects!!.isNotEmpty()) {
            val history = VideoEffectManager.History()
            if (draft.isReverse) {
                // The base effect is chosen by position: index 1 for a reversed draft, index 0
                // otherwise, so the effects list must hold at least two entries.
                history.effect = VideoEffectManager.effects[1]
            } else {
                history.effect = VideoEffectManager.effects[0]
            }
            draft.effects?.forEach {
                val ext = SequenceSeekBar.SequenceExt()
                ext.start = it.start
                ext.end = it.end
                ext.total = it.total
                ext.reverse = it.isReverse
                // Ids with no matching effect are skipped, and level is overwritten by each match,
                // so for ids [3, 7] with both found the level comes from 7.
                it.filterIds!!.forEach { id ->
                    val effect = VideoEffectManager.findEffect(id)
                    if (effect != null) {
                        ext.filters.add(VideoEffectManager.cloneFilter(effect.filter!!))
                        ext.level = effect.level
                    }
                }
                history.sequences.add(ext)
            }
            return history
        } else {
            return null
        }
    }

    /**
     * Stores only the sequence bounds, the reverse flag and each filter's type; levels and the
     * base effect are not written to the draft.
     */
    private fun writeHistoryToDraft(history: VideoEffectManager.History) {
        val list = ArrayList<VideoDraftEffect>()
        history.sequences.forEach {
            val effect = VideoDraftEffect()
            effect.start = it.start
            effect.end = it.end
            effect.total = it.total
            effect.isReverse = it.reverse
            effect.filterIds = ArrayList()
            it.filters.forEach { filter ->
                (effect.filterIds as ArrayList<Int>).add(filter.type)
            }
            list.add(effect)
        }
        mData.effects = list
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any result other than a cancel is accepted, not only RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == 5) {
                // Without a history in the manager the draft and the sequence stay as they were.
                val history = VideoEffectManager.getHistory() ?: return
                writeHistoryToDraft(history)
                mData.sequence.clear()
                mData.sequence.update(history.sequences)
                val effect = history.effect
                if (effect != null) {
                    if (effect.reverse) {
                        // Reversing runs with a callback, so the player reloads only in onSuccess;
                        // on failure isReverse and reversePath keep their old values.
                        VideoProcessManager.reverse(mData.videoPath!!, object : VideoProcessManager.Callback {

                            override fun onReversing(sourcePath: String?) {
                                ToastUtils.show(R.string.reversing)
                            }

                            override fun onSuccess(sourcePath: String?, reversePath: String?) {
                                mData.reversePath = reversePath!!
                                mData.isReverse = true
                                playerProtocol?.load()
                            }

                            override fun onFailed(sourcePath: String?) {

                            }
                        })
                    } else {
                        // Without the reverse effect the flag is cleared and the player reloads at
                        // once with the original video.
                        mData.isReverse = false
                        playerProtocol?.load()
                    }
                }
            }
        }
    }
}
