/*
 * Hosts the time-effect editor. onCreate takes the clip path from whichever extra was sent and
 * copies VideoEffectManager's saved history into history. It then starts a looping preview through
 * play. Touches on the effect list are read as raw downs and ups: a down on an effect row opens a
 * held span and attaches its filter, and the up closes the span and redraws everything through
 * refreshSequences. On the time tab the up picks forward or reversed playback through chooseTime.
 * While the screen is resumed, tick runs onTick every 40 ms on the main looper to move the bar,
 * grow the held span, or swap in the render of the span under the playhead.
 */
package com.weibo.xvideo.camera.module.effect

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.ToastUtils
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.media.util.MediaUtil
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.video.VideoInput
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.media.ExoMediaPlayerWrapper
import com.weibo.xvideo.camera.manager.media.VideoProcessManager
import com.weibo.xvideo.camera.manager.render.EffectRepository
import com.weibo.xvideo.camera.manager.render.FiltersFactory
import com.weibo.xvideo.camera.manager.render.VideoEffectManager
import com.weibo.xvideo.camera.manager.render.VideoSequenceHelper
import com.weibo.xvideo.camera.manager.render.builder.EZFilter
import com.weibo.xvideo.camera.view.SequenceSeekBar
import java.io.Serializable

/**
 * The time-effect editor: the clip of the edit screen plays with its beauty and filter (a [Builder]
 * or a [VideoEffectConfig]); holding a filter effect lays it over the span played meanwhile, undo
 * drops the last span, a time effect plays the clip forward or reversed. Done leaves the result in
 * VideoEffectManager's history and hands RESULT_OK back to the edit screen, back cancels.
 */
class VideoEffectActivity : BaseActivity() {

    /** The edit screen's clip and beauty as the EditData screens hand it over. */
    class Builder : Serializable {
        /**
         * Only videoPath is read by this activity; play takes its beauty and filter from config
         * alone, so a Builder launch previews the clip without them.
         */
        var videoInfo: Any? = null
        var videoPath: String? = null
        var musicPath: String? = null
        var wEnabled = false
        var wFilterId = 0
        var bEnabled = false
        var bProgress = 0f
        var glEnabled = false
        var glProgress = 0f
        var rEnabled = false
        var rProgress = 0f
        var sEnabled = false
        var sProgress = 0f
    }

    /** The edit screen's clip and beauty as the VideoEditData screens hand it over. */
    class VideoEffectConfig : Serializable {
        /**
         * Defaults to true, and play mutes the preview only when a config is present and this is
         * false, so a Builder launch always plays with sound.
         */
        var keepVideoAudio = true
        var videoPath: String? = null
        var musicPath: String? = null
        var useWhite = false
        var whiteLevel = 0f
        var useBuffing = false
        var buffingLevel = 0f
        var useLargeEye = false
        var largeEyeLevel = 0f
        var useShapeFace = false
        var shapeFaceLevel = 0f
        var useFilter = false
        /**
         * Read only when useFilter is set; play then asks FiltersFactory for this filter.
         */
        var filterId = 0
        var videoType = 0
    }

    /**
     * Null when the screen was opened with a Builder, and then play adds no filter or beauty.
     */
    var config: VideoEffectConfig? = null
    /** The time effect and the spans being edited; done hands them to VideoEffectManager. */
    val history = VideoEffectManager.History()
    lateinit var seekBar: SequenceSeekBar
    lateinit var adapter: VideoEffectAdapter
    private lateinit var fitView: TextureFitView
    /**
     * Taken from the config first and the Builder second; when both lack it nothing plays and
     * chooseTime returns early.
     */
    private var videoPath: String? = null
    /**
     * Set once VideoProcessManager has made the reversed copy; later picks of the reversed row
     * play it without reversing again.
     */
    private var reversePath: String? = null
    private var pipeline: RenderPipeline? = null
    private var videoInput: VideoInput? = null
    /**
     * Holds one built sequence per span in history; onTick asks it for the render at the play
     * position.
     */
    private val sequenceHelper = VideoSequenceHelper()
    /**
     * The single span filter attached to the pipeline on top of the config's filters;
     * showSequenceRender keeps at most one attached.
     */
    private var sequenceRender: FilterRender? = null
    /** The span of the effect held down, growing with the playback until it is let go. */
    private var held: SequenceSeekBar.SequenceExt? = null
    /**
     * The tab in front, which decides whether a row touch lays an effect span or picks a time
     * effect.
     */
    private var type = VideoEffectAdapter.TYPE_EFFECT
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 40 ms; onResume starts it and onPause removes it, so it runs only
     * between those two calls.
     */
    private val tick = object : Runnable {
        override fun run() {
            onTick()
            handler.postDelayed(this, 40)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_effect)
        // The as? cast leaves config null when the extra is missing or of another type, which is
        // what a Builder launch looks like.
        config = intent.getSerializableExtra(KEY_CONFIG) as? VideoEffectConfig
        val builder = intent.getSerializableExtra(KEY_BUILDER) as? Builder
        videoPath = config?.videoPath ?: builder?.videoPath
        // A previous done left its history in VideoEffectManager, and copying its effect and spans
        // lets editing go on from there; only done writes back, so back leaves the manager's list
        // as it was.
        VideoEffectManager.getHistory()?.let {
            history.effect = it.effect
            history.sequences.addAll(it.sequences)
        }
        fitView = findViewById(R.id.video_view)
        seekBar = findViewById(R.id.effect_seek_bar)
        // The bar's max is the clip's duration, and every span's start, end and total are read off
        // this bar, so spans and segments share its scale.
        seekBar.max = MediaUtil.getMetadata(videoPath).duration.toInt()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // onTick sets the progress too, which also reaches this listener with fromUser
                // false; seeking only on user drags keeps those updates from seeking the player
                // back.
                if (fromUser) videoInput?.seekTo(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        adapter = VideoEffectAdapter(this)
        val list = findViewById<RecyclerView>(R.id.effect_list)
        list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = adapter
        // Rows are handled from raw touches instead of clicks because a filter effect applies for
        // as long as the finger stays down.
        list.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // -1 when the touch lands outside every row.
                val position = rv.findChildViewUnder(e.x, e.y)?.let { rv.getChildAdapterPosition(it) } ?: -1
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> onRowDown(position)
                    MotionEvent.ACTION_UP -> onRowUp(position)
                    // A cancelled gesture, such as the list taking over for a scroll, ends a held
                    // span as if it were let go but picks no row.
                    MotionEvent.ACTION_CANCEL -> onRowUp(-1)
                }
                // Returning false never intercepts, so the list still scrolls and its rows still
                // get their own touches.
                return false
            }
        })
        findViewById<View>(R.id.effect_tab).setOnClickListener { showType(VideoEffectAdapter.TYPE_EFFECT) }
        findViewById<View>(R.id.time_tab).setOnClickListener { showType(VideoEffectAdapter.TYPE_TIME) }
        findViewById<View>(R.id.back).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<View>(R.id.done).setOnClickListener {
            // Only this path hands the edited history back, and the caller sees RESULT_OK.
            VideoEffectManager.setHistory(history)
            setResult(Activity.RESULT_OK)
            finish()
        }
        // a time row's layer: 1 its reversed copy is being made, 2 that failed (reload), 0 else
        EffectRepository.tracks.forEach { it.layer = 0 }
        showType(VideoEffectAdapter.TYPE_EFFECT)
        refreshSequences()
        videoPath?.let { play(it) }
        // A saved reversed effect is restored by picking time row 1, which plays the reversed copy
        // or starts making it; the selection is then cleared because showType left the effect tab
        // in front.
        if (history.effect?.reverse == true) {
            chooseTime(1)
            adapter.setSelectedPosition(-1)
        }
    }

    /**
     * On the effect tab row 0 is the undo row, enabled when spans exist, and rows from 1 are
     * effects; on the time tab row 1 is marked when the current effect is reversed, else row 0.
     */
    private fun showType(type: Int) {
        this.type = type
        adapter.setType(type)
        findViewById<View>(R.id.effect_tab).isSelected = type == VideoEffectAdapter.TYPE_EFFECT
        findViewById<View>(R.id.time_tab).isSelected = type == VideoEffectAdapter.TYPE_TIME
        if (type == VideoEffectAdapter.TYPE_EFFECT) {
            adapter.setVideoEffectList(EffectRepository.effectTracks)
            adapter.setSelectedPosition(-1)
            adapter.setUndoEnable(history.sequences.isNotEmpty())
        } else {
            adapter.setVideoEffectList(EffectRepository.tracks)
            adapter.setSelectedPosition(if (history.effect?.reverse == true) 1 else 0)
        }
    }

    /** Plays [path] with the edit screen's filter and beauty (the config) in the preview. */
    private fun play(path: String) {
        // Releases the current player before building the next pipeline, so the old clip stops
        // before the new one starts.
        videoInput?.releasePlayer()
        val builder = EZFilter.input(Uri.parse(path))
                .setMediaPlayer(ExoMediaPlayerWrapper(this))
                .setVolume(if (config?.keepVideoAudio != false) 1f else 0f)
        config?.let {
            // When createFilter gives null or a filter without a render, the clip plays without
            // it.
            if (it.useFilter) FiltersFactory.createFilter(it.filterId)?.render?.let { render -> builder.addFilter(render) }
            // Each beauty is added only when enabled, in the order white, buffing, large eye,
            // shape face, with the kind number passed to FiltersFactory.
            addBeauty(builder, it.useWhite, 1, it.whiteLevel)
            addBeauty(builder, it.useBuffing, 0, it.buffingLevel)
            addBeauty(builder, it.useLargeEye, 2, it.largeEyeLevel)
            addBeauty(builder, it.useShapeFace, 3, it.shapeFaceLevel)
        }
        // The old span render belonged to the old pipeline; forgetting it makes the next
        // showSequenceRender add to the new pipeline instead of removing from one that is gone.
        sequenceRender = null
        pipeline = builder.into(fitView, false)
        // The cast throws if the pipeline's input is not a VideoInput.
        videoInput = pipeline!!.input as VideoInput
        // Looping restarts the clip at its end, and onTick keeps following the position after the
        // wrap.
        videoInput!!.setLooping(true)
    }

    /**
     * A beauty whose render is missing is skipped; otherwise the render is set to level through
     * IAdjustable before it joins the chain, and the cast assumes every beauty render implements
     * it.
     */
    private fun addBeauty(builder: EZFilter.Builder, use: Boolean, kind: Int, level: Float) {
        val render = if (use) FiltersFactory.createFaceBeautyFilter(kind)?.render else null
        if (render != null) {
            (render as IAdjustable).adjust(level)
            builder.addFilter(render)
        }
    }

    /**
     * A filter effect is held from the play position; the undo row drops the last span when it is
     * let go.
     */
    private fun onRowDown(position: Int) {
        // Ignored on the time tab, on the undo row 0 and outside rows (-1); row n holds effect
        // track n-1.
        if (type != VideoEffectAdapter.TYPE_EFFECT || position < 1) return
        // An effect that VideoEffectManager does not know starts no span.
        val effect = VideoEffectManager.findEffect(adapter.getVideoEffect(position - 1).clip!!.id) ?: return
        val span = SequenceSeekBar.SequenceExt()
        // Example: pressed at progress 3000 with max 10000, the span starts as 3000–3000 of 10000
        // and grows in onTick; let go at 5500, it becomes 3000–5500.
        span.start = seekBar.progress.toLong()
        span.end = span.start
        span.total = seekBar.max.toLong()
        // Records whether the reversed time effect was current; refreshSequences passes it on as
        // the segment's isReverse.
        span.reverse = history.effect?.reverse == true
        span.level = effect.level
        span.filters.add(VideoEffectManager.cloneFilter(effect.filter!!))
        held = span
        // The held filter shows at once and replaces whichever span render was showing.
        showSequenceRender(span.filters[0].render)
        adapter.setSelectedPosition(position)
    }

    private fun onRowUp(position: Int) {
        // While a span is held, any up ends it, whatever row it lands on.
        val span = held
        if (span != null) {
            held = null
            // Takes the later of the last tick and the current bar position, so the time played
            // since the last tick is kept. A press and release at 3000 within one tick stays
            // 3000–3000 and is dropped below.
            span.end = Math.max(span.end, seekBar.progress.toLong())
            // a tap that covers no time adds nothing
            if (span.end > span.start) {
                history.sequences.add(span)
            }
            // refreshSequences also detaches the held filter, because it calls showSequenceRender
            // with null.
            adapter.setSelectedPosition(-1)
            refreshSequences()
        } else if (type == VideoEffectAdapter.TYPE_EFFECT && position == 0 && history.sequences.isNotEmpty()) {
            history.sequences.removeAt(history.sequences.size - 1)
            refreshSequences()
        } else if (type == VideoEffectAdapter.TYPE_TIME && position >= 0) {
            chooseTime(position)
        }
    }

    /** The forward clip plays at once; the reversed one once its copy is made (reload on failure). */
    private fun chooseTime(position: Int) {
        // The same position indexes VideoEffectManager.effects and EffectRepository.tracks, so the
        // code treats the two lists as matching row by row.
        val effect = VideoEffectManager.effects[position]
        val track = EffectRepository.tracks[position]
        val path = videoPath ?: return
        adapter.setSelectedPosition(position)
        // history.effect changes only when the clip for it plays, so a reverse that is running or
        // has failed keeps the previous effect.
        if (!effect.reverse) {
            history.effect = effect
            play(path)
        } else if (reversePath != null) {
            history.effect = effect
            play(reversePath!!)
        } else if (track.layer != 1) {
            track.layer = 1
            adapter.notifyDataSetChanged()
            VideoProcessManager.reverse(path, object : VideoProcessManager.Callback {
                override fun onReversing(sourcePath: String?) {
                    ToastUtils.show(R.string.reversing)
                }

                override fun onSuccess(sourcePath: String?, reversePath: String?) {
                    track.layer = 0
                    this@VideoEffectActivity.reversePath = reversePath
                    history.effect = effect
                    adapter.notifyDataSetChanged()
                    // The copy may be ready after the screen has started finishing; the path and
                    // effect are still kept, but nothing is played.
                    if (!isFinishing) play(reversePath!!)
                }

                override fun onFailed(sourcePath: String?) {
                    track.layer = 2
                    adapter.notifyDataSetChanged()
                }
            })
        }
    }

    /** The seek bar, the preview's sequences and the undo row follow the spans. */
    private fun refreshSequences() {
        // Rebuilds everything from history.sequences: one bar segment per span, with its level as
        // index, and one built sequence per span for the helper. It then detaches the current span
        // render so the next tick attaches the right one.
        seekBar.clearSegments()
        seekBar.addSegments(history.sequences.map {
            SequenceSeekBar.Segment().apply {
                start = it.start
                end = it.end
                total = it.total
                isReverse = it.reverse
                index = it.level
            }
        })
        sequenceHelper.sequences = history.sequences.map { VideoEffectManager.buildSequence(it) }
        showSequenceRender(null)
        if (type == VideoEffectAdapter.TYPE_EFFECT) {
            adapter.setUndoEnable(history.sequences.isNotEmpty())
        }
    }

    private fun showSequenceRender(render: FilterRender?) {
        // The same render again changes nothing, so onTick can call this every 40 ms without
        // touching the pipeline.
        if (render === sequenceRender) return
        sequenceRender?.let { pipeline?.removeFilter(it) }
        render?.let { pipeline?.addFilter(it) }
        sequenceRender = render
    }

    /** The bar follows the playback; a held span grows with it, else the span under it shows. */
    private fun onTick() {
        // Nothing moves before a player exists or while it is paused.
        val player = videoInput?.mediaPlayer ?: return
        if (!player.isPlaying) return
        val position = player.currentPosition
        seekBar.progress = position
        val span = held
        if (span != null) {
            // While a span is held it only grows, and the held filter stays attached.
            span.end = Math.max(span.end, position.toLong())
        } else {
            // The helper is asked at the position times 1000, so 2500 becomes 2500000. The render
            // it then gives replaces the previous one, and a null render detaches it.
            sequenceHelper.getSequenceAt(position * 1000L)
            showSequenceRender(sequenceHelper.getRender())
        }
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes at once; the first tick follows 40 ms later.
        videoInput?.play()
        handler.postDelayed(tick, 40)
    }

    override fun onPause() {
        super.onPause()
        // The tick stops first, so no tick reads a player that is being paused.
        handler.removeCallbacks(tick)
        videoInput?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released with the screen; play released any earlier one.
        videoInput?.releasePlayer()
    }

    companion object {
        private const val KEY_CONFIG = "key_effect_config"
        private const val KEY_BUILDER = "key_effect_builder"

        /**
         * Both launchers wait for a result: RESULT_OK after done, RESULT_CANCELED after back.
         */
        fun start(activity: Activity, config: VideoEffectConfig, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, VideoEffectActivity::class.java).putExtra(KEY_CONFIG, config), requestCode)
        }

        fun start(activity: Activity, builder: Builder, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, VideoEffectActivity::class.java).putExtra(KEY_BUILDER, builder), requestCode)
        }
    }
}
