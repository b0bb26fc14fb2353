/*
 * Draws a ring on top of a centered TextView. `onDraw` draws the outline oval, then the progress
 * arc in its own color, and then the text through super, so the text lies over the ring. Each
 * setter stores its value and invalidates. Progress is clamped to 0..100.
 */
package com.weibo.xvideo.content.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * Round progress with its text in the middle: an outline circle and an arc over it for the
 * progress (0..100), counted up (COUNT) or down (COUNT_BACK).
 */
class CircleTextProgressbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    enum class ProgressType { COUNT, COUNT_BACK }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val arcRect = RectF()
    /**
     * The stroke width is in pixels, and the ring is inset by half of it so the stroke stays
     * inside the view.
     */
    private var outLineWidth = 2
    private var outLineColor = Color.BLACK
    private var progressColor = Color.WHITE
    private var progressType = ProgressType.COUNT
    private var progress = 0

    init {
        gravity = Gravity.CENTER
    }

    fun setOutLineWidth(width: Int) {
        outLineWidth = width
        invalidate()
    }

    fun setOutLineColor(color: Int) {
        outLineColor = color
        invalidate()
    }

    fun setProgressColor(color: Int) {
        progressColor = color
        invalidate()
    }

    fun setProgressType(type: ProgressType) {
        progressType = type
        invalidate()
    }

    fun setProgress(progress: Int) {
        // For example, 150 becomes 100 and -5 becomes 0.
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    fun getProgress(): Int = progress

    override fun onDraw(canvas: Canvas) {
        // The ring's side is the shorter view side, and the ring is centered on the other axis.
        val size = Math.min(width, height).toFloat()
        val half = outLineWidth / 2f
        // Example: a 100×60 view with width 2 gives size 60 and a rect from (21,1) to (79,59).
        arcRect.set((width - size) / 2 + half, (height - size) / 2 + half, (width + size) / 2 - half, (height + size) / 2 - half)
        paint.strokeWidth = outLineWidth.toFloat()
        paint.color = outLineColor
        canvas.drawOval(arcRect, paint)
        paint.color = progressColor
        // For progress 25, COUNT sweeps 90° and COUNT_BACK sweeps 270°.
        val sweep = 360f * (if (progressType == ProgressType.COUNT) progress else 100 - progress) / 100
        // The arc starts at -90°, the top of the circle, and runs clockwise.
        canvas.drawArc(arcRect, -90f, sweep, false, paint)
        super.onDraw(canvas)
    }
}
