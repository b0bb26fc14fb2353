/*
 * Builds the edit screen from one shared VideoEditData and a set of segments, each given the
 * others it talks to through setters. onCreate first fills data, either from a draft or from the
 * intent's clip, music, share info and challenge. It then creates and wires the segments, records
 * the hash of the opening edit state and adds the segments to mSegments. Finally it starts
 * restoring effects, music info, the player, stickers and filters. Music cuts arrive over the
 * event bus and go to the music segment, and back is handed to the top bar. The three start
 * functions set different extras, and onCreate falls back to defaults for any that are missing.
 */
package com.weibo.xvideo.camera.module.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.model.ShareInfo
import com.weibo.xvideo.camera.module.edit.segment.VideoBeautySegment
import com.weibo.xvideo.camera.module.edit.segment.VideoDraftSegment
import com.weibo.xvideo.camera.module.edit.segment.VideoEditData
import com.weibo.xvideo.camera.module.edit.segment.VideoEffectSegment
import com.weibo.xvideo.camera.module.edit.segment.VideoMusicSegment
import com.weibo.xvideo.camera.module.edit.segment.VideoPlaySegment
import com.weibo.xvideo.camera.module.edit.segment.VideoTopBarSegment
import com.weibo.xvideo.camera.module.edit.segment.VideoVoiceSegment
import com.weibo.xvideo.camera.module.edit.segment.TextWatermarkInputSegment
import com.weibo.xvideo.camera.module.edit.segment.VideoPublishSegment
import com.weibo.xvideo.camera.module.edit.segment.VideoTextSegment
import com.weibo.xvideo.camera.module.edit.segment.WeiboTextInputSegment
import org.greenrobot.eventbus.Subscribe

/**
 * The edit screen of a recorded or picked clip (key_video_info, key_source: 1 camera, 2 framed,
 * 3 gallery) or of a draft (key_draft), composed from the VideoEditData segments.
 */
class VideoEditActivity : BaseActivity() {

    /**
     * The single state object passed to every segment below, so a change made by one segment is
     * visible to the others.
     */
    val data = VideoEditData()
    lateinit var topBar: VideoTopBarSegment
    lateinit var music: VideoMusicSegment
    lateinit var draftSegment: VideoDraftSegment
    lateinit var weiboTextInput: WeiboTextInputSegment
    lateinit var videoText: VideoTextSegment
    lateinit var publish: VideoPublishSegment

    override fun getPageId(): String = "1022"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_edit)
        // The safe cast makes a missing or non-draft extra take the clip path instead.
        val draft = intent.getSerializableExtra(KEY_DRAFT) as? VideoDraft
        val maxDuration: Int
        if (draft != null) {
            data.restore(draft)
            // A draft carries its own limit, so the intent's key_duration is ignored in this
            // branch.
            maxDuration = draft.maxDuration
        } else {
            // Without a draft, the intent must carry a VideoInfo under key_video_info; the hard
            // cast throws otherwise.
            val info = intent.getSerializableExtra(KEY_VIDEO_INFO) as VideoInfo
            data.videoPath = info.videoPath
            data.sound = info.musicInfo
            data.challenge = info.challenge
            maxDuration = intent.getIntExtra(KEY_DURATION, 15)
            data.draft.maxDuration = maxDuration
            // The camera music id as a string, or null when there is no camera music. A ShareInfo,
            // if present, overwrites it with its description and also sets the cover.
            data.draft.cameraMusicId = info.musicInfo?.music?.id?.toString()
            (intent.getSerializableExtra(KEY_SHARE_INFO) as? ShareInfo)?.let {
                data.draft.cameraMusicId = it.description
                data.draft.cameraMusicCover = it.coverUrl
            }
            // Defaults to 1, the camera, when no source was passed, as with the share-info start.
            data.draft.recordType = intent.getIntExtra(KEY_SOURCE, 1)
        }
        data.fitView = findViewById(R.id.video_view)
        val player = VideoPlaySegment(this, data, intent.getIntExtra(KEY_SOURCE, 1))
        topBar = VideoTopBarSegment(this, data)
        // draft == null means the screen was opened on a fresh clip rather than from the draft
        // list.
        topBar.setFromCamera(draft == null)
        music = VideoMusicSegment(this, data, maxDuration)
        player.setMusicBridge(music)
        draftSegment = VideoDraftSegment(this, data)
        weiboTextInput = WeiboTextInputSegment(this, data)
        val textInput = TextWatermarkInputSegment(this, data)
        videoText = VideoTextSegment(this, data)
        publish = VideoPublishSegment(this, data)
        val effect = VideoEffectSegment(this, data, intent.getIntExtra(KEY_SOURCE, 1))
        effect.setPlayerProtocol(player)
        val beauty = VideoBeautySegment(this, data)
        beauty.setDraftLayout(draftSegment)
        beauty.setTopBarLayout(topBar)
        beauty.setPublishLayout(publish)
        // Every touch on the preview is passed to beauty and reported as consumed.
        data.fitView.setOnTouchListener { _, event -> beauty.handleTouchEvent(event); true }
        topBar.setDraftLayout(draftSegment)
        textInput.setProtocol(videoText)
        videoText.setTopBarLayout(topBar)
        videoText.setPublishLayout(publish)
        videoText.setDraftLayout(draftSegment)
        videoText.setWatermarkInput(textInput)
        publish.setVideoPlayer(player)
        publish.setMusicPlayer(music)
        publish.setTextWatermarks(videoText)
        publish.setDraftLayout(draftSegment)
        publish.setTopBarLayout(topBar)
        publish.setWeiboTextInput(weiboTextInput)
        weiboTextInput.setProtocol(publish)
        draftSegment.setPublishProtocol(publish)
        // This runs after data is filled and before any segment loads. The hash of the edit-state
        // list therefore reflects what the screen opened with.
        topBar.setOriginalHash(data.getEditState().hashCode())
        mSegments.add(player)
        mSegments.add(VideoVoiceSegment(this, data))
        mSegments.add(topBar)
        mSegments.add(music)
        mSegments.add(draftSegment)
        mSegments.add(weiboTextInput)
        mSegments.add(textInput)
        mSegments.add(videoText)
        mSegments.add(publish)
        mSegments.add(effect)
        // Effect spans are restored once effect is in mSegments and before the player loads.
        effect.restoreEffects()
        mSegments.add(beauty)
        music.refreshMusicInfo()
        player.load()
        // Only a draft has stickers to restore. A fresh clip starts with an empty text list.
        if (draft != null) videoText.restoreStickers()
        beauty.initFilters()
        // Registration is what lets onCutMusic receive events; onDestroy undoes it.
        EventBusHelper.register(this)
    }

    @Subscribe
    fun onCutMusic(event: CutMusicEvent) {
        music.onCutMusicEvent(event)
    }

    override fun onBackPressed() {
        // Back never finishes the screen directly; the top bar's exit confirmation decides.
        topBar.confirmExit()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    companion object {
        const val KEY_VIDEO_INFO = "key_video_info"
        const val KEY_SOURCE = "key_source"
        const val KEY_DURATION = "key_duration"
        const val KEY_DRAFT = "key_draft"
        const val KEY_SHARE_INFO = "key_share_info"

        /**
         * With the defaults, the source is 1 (camera) and the limit is 15 seconds.
         */
        fun start(context: Context, info: VideoInfo, source: Int = 1, maxDuration: Int = 15) {
            context.startActivity(Intent(context, VideoEditActivity::class.java)
                    .putExtra(KEY_VIDEO_INFO, info).putExtra(KEY_SOURCE, source).putExtra(KEY_DURATION, maxDuration))
        }

        /** The camera's form: title is the clip, description and cover the camera music's id and cover. */
        fun start(context: Context, share: ShareInfo) {
            val info = VideoInfo()
            // The ShareInfo's title becomes the clip path. No source or duration extra is set, so
            // onCreate uses 1 and 15.
            info.videoPath = share.title
            context.startActivity(Intent(context, VideoEditActivity::class.java)
                    .putExtra(KEY_VIDEO_INFO, info).putExtra(KEY_SHARE_INFO, share))
        }

        fun start(context: Context, draft: VideoDraft) {
            // Only the draft extra is set; the source and duration are taken from the draft itself
            // and from defaults.
            context.startActivity(Intent(context, VideoEditActivity::class.java).putExtra(KEY_DRAFT, draft))
        }
    }
}
