package com.weibo.xvideo.camera.module.edit.segment

import com.weibo.cd.base.segment.IData
import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.render.video.VideoInput
import com.weibo.lib.render.video.player.IMediaPlayer
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.module.draft.Music
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.module.draft.VideoDraftMusic
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.base.module.draft.VideoDraftText
import com.weibo.xvideo.base.module.draft.VideoDraftEffect
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.VideoSequenceHelper
import com.weibo.xvideo.camera.manager.render.VideoEffectManager
import com.weibo.xvideo.camera.view.SequenceSeekBar
import java.util.Stack

/**
 * What the edit screen's segments share: the clip and its source, the player, the chosen music or
 * camera sound, beauty and filter, the texts, the weibo message, challenge and toggles, and the
 * draft it was opened from (a new one when it came from the camera).
 */
class VideoEditData : IData {

    /** The draft being edited; its id is 0 until it is saved. */
    var draft = VideoDraft()

    // source
    var videoPath: String? = null
    /**
     * The fields below are plain state; localUrl alone switches on isReverse.
     */
    var isRemote = false
    var remoteUrl: String? = null
    /** The clip the preview plays and the publish renders: the reversed copy while reverse is on. */
    val localUrl: String?
        get() = if (isReverse) reversePath else videoPath
    var reversePath: String? = null
    var isReverse = false
    var isEdited = false
    var editedPath: String? = null
    var outputPath: String? = null
    /** The renders and the time effects the export draws over the clip. */
    val renderConfig = RenderConfig()

    // preview
    lateinit var fitView: TextureFitView
    lateinit var pipeline: RenderPipeline
    lateinit var videoInput: VideoInput
    var sequenceHelper = VideoSequenceHelper()
    var isPlayReady = false
    var isPaused = false

    // sound
    var isOriginalSoundOn = true
    /**
     * keepVideoAudio and isVoiceOn/setVoiceOn all read and write isOriginalSoundOn.
     */
    var keepVideoAudio: Boolean
        get() = isOriginalSoundOn
        set(value) {
            isOriginalSoundOn = value
        }
    /** The music of the camera; while it is set the edit music is locked. */
    var sound: VideoDraftSound? = null
    val isSoundSelected: Boolean
        get() = sound != null
    var music: VideoDraftMusic? = null
    var musicPath: String? = null

    // filter and beauty
    var filter: Filter? = null
    var filterType = 0
    var whiteLevel = 0
    var buffingLevel = 0
    var eyeLevel = 0
    var faceShapeLevel = 0
    var whiteFilter: Filter? = null
    var buffingFilter: Filter? = null
    var eyeFilter: Filter? = null
    var faceShapeFilter: Filter? = null
    val renderGroup = RenderGroup()

    /** The filter and beauty renders, in order at the head of the preview pipeline; the export draws them too. */
    inner class RenderGroup {
        val renders: ArrayList<FBORender>
            get() = renderConfig.renderList

        // Appends at the end.
        fun addRender(render: FBORender?) = insertRender(renders.size, render)

        fun insertRender(index: Int, render: FBORender?) {
            // Null and already-listed renders are ignored, so each render is listed at most once.
            if (render == null || render in renders) return
            // An index past the end is clamped. For example, index 9 with 3 renders inserts at 3.
            renders.add(Math.min(index, renders.size), render)
            // The whole list is pushed to the pipeline again, each render at its index.
            addTo()
        }

        fun removeRender(render: FBORender?) {
            // Removing an unlisted render does nothing. The pipeline is touched only once it
            // exists.
            if (render == null || !renders.remove(render)) return
            if (this@VideoEditData::pipeline.isInitialized) pipeline.removeRender(render)
        }

        /** A render the filter switch let go of is set up afresh when it is drawn again. */
        fun attachRender(render: FBORender) {
            render.reInitialize()
        }

        /** Puts the renders into the preview pipeline (again when the player builds a new one). */
        fun addTo() {
            // Until the player builds the pipeline, the renders only wait in the list.
            if (!this@VideoEditData::pipeline.isInitialized) return
            renders.forEachIndexed { i, render -> pipeline.addRender(i, render) }
        }
    }

    // time effects: the draft's spans; the editor's spans (ms), played by the preview, rendered at publish
    var effects: List<VideoDraftEffect>? = null
    val sequence = EffectSequence()

    inner class EffectSequence {
        val stack = Stack<VideoSequenceHelper.Sequence>()

        fun clear() {
            stack.clear()
            // Empties both the spans and the preview's sequences.
            sequenceHelper.sequences = emptyList()
        }

        fun update(list: List<SequenceSeekBar.SequenceExt>) {
            // Appends to the spans already held and rebuilds every preview sequence. Each stacked
            // element must be a SequenceExt, or the cast throws.
            stack.addAll(list)
            sequenceHelper.sequences = stack.map { VideoEffectManager.buildSequence(it as SequenceSeekBar.SequenceExt) }
        }
    }

    // texts and publish
    private var draftTexts: MutableList<VideoDraftText> = ArrayList()
    var content: String? = null
    /** 0 shares to weibo, 1 doesn't. */
    var weiboState = 0
    var saveLocal = true
    var challenge: Challenge? = null
    /** The save-local state the weibo text input hands back. */
    val inputResultExtra: Boolean
        get() = saveLocal

    fun isVoiceOn(): Boolean = isOriginalSoundOn

    fun setVoiceOn(on: Boolean) {
        isOriginalSoundOn = on
    }

    fun getPlayer(): IMediaPlayer = videoInput.mediaPlayer

    fun getPreviewView(): TextureFitView = fitView

    fun getDraftTexts(): MutableList<VideoDraftText> = draftTexts

    fun setDraftTexts(texts: MutableList<VideoDraftText>) {
        draftTexts = texts
    }

    /** Takes the edit from a draft opened from the draft list. */
    fun restore(from: VideoDraft) {
        draft = from
        videoPath = from.videoPath
        reversePath = from.videoReversePath
        isReverse = from.isReverse
        isOriginalSoundOn = from.isKeepVoice
        sound = from.cameraMusic
        musicPath = from.musicPath
        // Converted field by field from the draft's Music; createDraft converts back.
        music = from.music?.let {
            VideoDraftMusic(it.musicId, it.name, it.image, it.tag, it.playUrl, it.artists, it.duration, it.startTime)
        }
        // Only the id is restored; the Filter object is chosen later.
        filterType = from.filterId
        whiteLevel = from.whiteLevel
        buffingLevel = from.skinLevel
        eyeLevel = from.eyesLevel
        faceShapeLevel = from.faceLevel
        effects = from.effects
        // A copy, so text edits don't touch the draft's list until it is written back.
        draftTexts = from.watermarks?.toMutableList() ?: ArrayList()
        content = from.message
        weiboState = from.shareType
        saveLocal = from.saveLocal
        challenge = from.challenge
    }

    /** The draft with the current edit written into it. */
    fun createDraft(): VideoDraft {
        // Writes into the same draft object, so its id is kept.
        val d = draft
        d.videoPath = videoPath
        d.videoReversePath = reversePath
        d.isReverse = isReverse
        d.isKeepVoice = isOriginalSoundOn
        d.cameraMusic = sound
        d.musicPath = musicPath
        d.music = music?.let {
            Music(it.id, it.name, it.image, it.tag, it.url, it.artist, it.duration, it.startTime)
        }
        // A chosen filter's type wins over the restored id.
        d.filterId = filter?.type ?: filterType
        d.whiteLevel = whiteLevel
        d.skinLevel = buffingLevel
        d.eyesLevel = eyeLevel
        d.faceLevel = faceShapeLevel
        d.effects = effects
        // A copy, so later text edits don't change the saved draft.
        d.watermarks = ArrayList(draftTexts)
        d.message = content
        d.shareType = weiboState
        d.saveLocal = saveLocal
        d.challenge = challenge
        return d
    }

    /** What the back button compares with the state the screen opened with. */
    fun getEditState(): List<Any?> = listOf(
            videoPath, isReverse, isOriginalSoundOn, musicPath, filter?.type ?: filterType,
            whiteLevel, buffingLevel, eyeLevel, faceShapeLevel, ArrayList(draftTexts), content, challenge?.id,
            effects
    )
}
