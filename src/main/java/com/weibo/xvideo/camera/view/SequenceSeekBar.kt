package com.weibo.xvideo.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.SeekBar
import com.weibo.xvideo.camera.manager.render.VideoSequenceHelper
import com.weibo.xvideo.camera.model.MediaClip

/**
 * The edit screen's seek bar with the time effects drawn over its track: each segment covers
 * start..end of total (ms), in the colour of its effect's place in the list.
 */
class SequenceSeekBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.seekBarStyle
) : SeekBar(context, attrs, defStyleAttr) {

    /** A time effect span on the bar, with the filter entries drawn in it. */
    class Segment {
        var start: Long = 0
        var end: Long = 0
        var total: Long = 0
        var isReverse = false
        var index = 0
        val clips = ArrayList<MediaClip>()
    }

    /** A span as a sequence of the player and transcoder (startTime/endTime in their unit). */
    class SequenceExt : VideoSequenceHelper.Sequence() {
        var start: Long = 0
        var end: Long = 0
        var total: Long = 0
        var reverse = false
        var level = 0
    }

    private val segments = ArrayList<Segment>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun clearSegments() {
        segments.clear()
        invalidate()
    }

    fun addSegments(list: List<Segment>) {
        segments.addAll(list)
        invalidate()
    }

    fun getSegments(): List<Segment> = segments

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        val top = height / 2f - height / 6f
        val bottom = height / 2f + height / 6f
        for (segment in segments) {
            if (segment.total <= 0) continue
            paint.color = COLORS[Math.abs(segment.index) % COLORS.size]
            val from = left + (right - left) * segment.start / segment.total
            val to = left + (right - left) * segment.end / segment.total
            canvas.drawRect(from, top, to, bottom, paint)
        }
        super.onDraw(canvas)
    }

    companion object {
        /** The colours of the effects by their place in the list (spans here, rings on the icons). */
        val COLORS = intArrayOf(Color.parseColor("#ccff5a5a"), Color.parseColor("#cc5ac8ff"),
                Color.parseColor("#cc8cff5a"), Color.parseColor("#ccffd25a"), Color.parseColor("#ccc85aff"),
                Color.parseColor("#cc5affd2"))
    }
}
