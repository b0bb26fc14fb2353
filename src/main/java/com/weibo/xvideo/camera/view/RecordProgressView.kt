package com.weibo.xvideo.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.weibo.xvideo.camera.data.entity.RecordPart
import com.weibo.xvideo.camera.model.VideoEditConfig

/**
 * The bar over the record button: each recorded part fills its share of [maxDuration] (ms, after
 * speed), parts split by a thin gap.
 */
class RecordProgressView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var maxDuration = 15000f
        set(value) {
            field = value
            invalidate()
        }

    private var parts = FloatArray(0)
    private val partPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#ff8200") }
    private val gapPaint = Paint().apply { color = Color.WHITE }

    @JvmName("setRecordConfigs")
    fun setRecordParts(list: List<VideoEditConfig>) = setDurations(list.map { it.getScaledDuration() })

    fun setRecordParts(list: List<RecordPart>) = setDurations(list.map { it.realDuration })

    private fun setDurations(durations: List<Float>) {
        parts = durations.toFloatArray()
        invalidate()
    }

    /** The parts' share of the bar, 0..1. */
    fun getProgress(): Float = if (maxDuration <= 0) 0f else Math.min(1f, parts.sum() / maxDuration)

    override fun onDraw(canvas: Canvas) {
        if (maxDuration <= 0) return
        val gap = resources.displayMetrics.density
        var x = 0f
        for (duration in parts) {
            val end = Math.min(width.toFloat(), x + width * duration / maxDuration)
            canvas.drawRect(x, 0f, end, height.toFloat(), partPaint)
            canvas.drawRect(Math.max(x, end - gap), 0f, end, height.toFloat(), gapPaint)
            x = end
        }
    }
}
