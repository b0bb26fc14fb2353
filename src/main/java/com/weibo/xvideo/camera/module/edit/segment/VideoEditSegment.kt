/*
 * Connects the edit screen to the video effect editor and keeps effects in step between the draft,
 * the shared EffectRepository and the seek bar's segments. The effect button packs the current
 * video, the music and the settings of each active composer into a builder, then starts
 * VideoEffectActivity with request code 5. When that returns without a cancel, onActivityResult
 * reads the chain left in EffectRepository.effectChain, saves it as draft effects and redraws the
 * seek bar segments. It then either reverses the video first or reloads through the
 * VideoPlayerProtocol given by setPlayerProtocol. applyEffects goes the other way and rebuilds a
 * chain from the saved draft, and onDestroy clears the repository.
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
import com.weibo.xvideo.camera.manager.render.EffectRepository
import com.weibo.xvideo.camera.manager.render.EffectRepository.FilterChain
import com.weibo.xvideo.camera.model.TrackItem
import com.weibo.xvideo.camera.module.edit.segment.protocol.VideoPlayerProtocol
import com.weibo.xvideo.camera.module.effect.VideoEffectActivity
import com.weibo.xvideo.camera.view.SequenceSeekBar

class VideoEditSegment(activity: BaseActivity, data: EditData) : BaseSegment<EditData>(activity, data) {

    /**
     * Stays null until setPlayerProtocol is called; until then, reloads after an effect change are
     * skipped.
     */
    private var playerProtocol: VideoPlayerProtocol? = null

    init {
        activity.findViewById<View>(R.id.effect_btn)
                .setOnClickListener {
                    val builder = VideoEffectActivity.Builder()
                    builder.videoInfo = data.videoInfo
                    builder.videoPath = data.videoPath
                    builder.musicPath = data.musicPath

                    // Each composer that is present enables its option in the builder. The first
                    // four pass their renderer's progress, so each renderer must implement
                    // IAdjustable or the cast throws. wComposer passes its filter id instead.
                    val rComposer = data.rComposer
                    if (rComposer != null) {
                        builder.rEnabled = true
                        builder.rProgress = (rComposer.renderer as IAdjustable).progress
                    }

                    val sComposer = data.sComposer
                    if (sComposer != null) {
                        builder.sEnabled = true
                        builder.sProgress = (sComposer.renderer as IAdjustable).progress
                    }

                    val bComposer = data.bComposer
                    if (bComposer != null) {
                        builder.bEnabled = true
                        builder.bProgress = (bComposer.renderer as IAdjustable).progress
                    }

                    val glComposer = data.glComposer
                    if (glComposer != null) {
                        builder.glEnabled = true
                        builder.glProgress = (glComposer.renderer as IAdjustable).progress
                    }

                    val wComposer = data.wComposer
                    if (wComposer != null) {
                        builder.wEnabled = true
                        builder.wFilterId = wComposer.id
                    }

                    // 5 is the request code answered in onActivityResult
                    VideoEffectActivity.start(activity, builder, 5)
                }
    }

    fun setPlayerProtocol(playerProtocol: VideoPlayerProtocol) {
        this.playerProtocol = playerProtocol
    }

    /**
     * Restores effects from the saved draft. A null chain (no reverse and no effects) leaves the
     * repository and seek bar untouched. Otherwise the chain becomes the repository's current one
     * and replaces the seek bar segments.
     */
    fun applyEffects() {
        val filterChain = buildEffectGroup(data.draft)
        if (filterChain != null) {
            EffectRepository.effectChain = filterChain
            data.seekBar.clearSegments()
            data.seekBar.addSegments(filterChain.segments)
        }
    }

    /**
     * Clears the shared repository when the segment goes away, so a chain from this screen is not
     * left behind in it.
     */
    override fun onDestroy() {
        super.onDestroy()
        EffectRepository.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than a cancel is handled here, not only RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == 5) {
                val filterChain = EffectRepository.effectChain
                if (filterChain != null) {
                    saveEffects(filterChain)
                    this.data.seekBar.clearSegments()
                    this.data.seekBar.addSegments(filterChain.segments)
                    // The chain's track decides the playback direction; a null track leaves the
                    // player as it is.
                    val effectItem = filterChain.track
                    if (effectItem != null) {
                        // A selected track means reverse: the reversed file is made from
                        // videoPath, which must be non-null here.
                        if (effectItem.isSelected) {
                            // the reversed video has to exist before the player is reloaded
                            VideoProcessManager.reverse(this.data.videoPath!!, object : VideoProcessManager.Callback {
                                override fun onSuccess(sourcePath: String?, reversePath: String?) {
                                    // reversePath is asserted non-null on success, and the player
                                    // reloads only after both fields are set.
                                    this@VideoEditSegment.data.reversePath = reversePath!!
                                    this@VideoEditSegment.data.isReverse = true
                                    playerProtocol?.load()
                                }

                                override fun onReversing(sourcePath: String?) {
                                    // Only shows a toast; no reload happens from this callback.
                                    ToastUtils.show(R.string.reversing)
                                }

                                override fun onFailed(sourcePath: String?) {

                                }
                            })
                        } else {
                            // With an unselected track, playback switches back to the forward
                            // video right away.
                            this@VideoEditSegment.data.isReverse = false
                            playerProtocol?.load()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null only when the draft is neither reversed nor has effects. For example, isReverse
     * true with no effects gives a chain with tracks[1] and no segments, while isReverse false
     * with two effects gives tracks[0] and two segments.
     */
    private fun buildEffectGroup(draft: VideoDraft): FilterChain? {
        if (!draft.isReverse && (draft.effects == null || draft.effects!!.isEmpty())) {
            return null
        }
        val filterChain = FilterChain()
        filterChain.track = (if (draft.isReverse) EffectRepository.tracks[1] else EffectRepository.tracks[0]) as TrackItem?
        if (draft.effects != null) {
            draft.effects!!.mapTo(filterChain.segments) {
                val segment = SequenceSeekBar.Segment()
                segment.start = it.start
                segment.end = it.end
                segment.total = it.total
                segment.isReverse = it.isReverse
                // filterIds must be non-null. Ids with no matching track are skipped; each match
                // adds a copy of its clip, and index ends up as the last match's index.
                for (i in it.filterIds!!) {
                    val effectItem = EffectRepository.findTrack(i)
                    if (effectItem != null) {
                        val trackItem = effectItem.clip!!
                        segment.clips.add(EffectRepository.copyClip(trackItem))
                        segment.index = effectItem.index
                    }
                }
                segment
            }
        }
        return filterChain
    }

    /**
     * Reverses buildEffectGroup's segment mapping: each segment becomes one draft effect with its
     * clip ids as filterIds. The whole list replaces data.effects, so an empty chain stores an
     * empty list.
     */
    private fun saveEffects(filterChain: FilterChain) {
        val effects = ArrayList<VideoDraftEffect>()
        for (segment in filterChain.segments) {
            val effect = VideoDraftEffect()
            effect.start = segment.start
            effect.end = segment.end
            effect.total = segment.total
            effect.isReverse = segment.isReverse
            effect.filterIds = ArrayList()
            for (effectItem in segment.clips) {
                (effect.filterIds as ArrayList<Int>).add(effectItem.id)
            }
            effects.add(effect)
        }
        data.effects = effects
    }
}
