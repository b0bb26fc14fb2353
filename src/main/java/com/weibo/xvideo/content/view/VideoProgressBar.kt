/*
 * Draws a thin bar along the top of the view whose filled length is progress relative to max,
 * painted with a two-color gradient. setMax fixes the pixels per unit from the screen width. The
 * progress setter only stores the value and schedules a redraw, so each draw uses whichever max
 * and progress were last set.
 */
package com.weibo.xvideo.content.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.weibo.cd.base.util.DensityUtils

class VideoProgressBar : View {

    private lateinit var gradientPaint: Paint
    private lateinit var bgPaint: Paint
    private var screenWidth = 0
    private var barHeight = 0

    private val gradientColors = intArrayOf(Color.parseColor("#ff1e5bff"), Color.parseColor("#ff4efff0"))

    var progress: Long = 0
        set(progress) {
            field = progress
            postInvalidate()
        }
    /**
     * Screen width divided by max; it stays 0 until setMax is called, so the bar has zero width
     * before then.
     */
    private var pixelsPerUnit = 0f
    private var max: Long = 0

    constructor(context: Context) : super(context) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaints()
    }

    private fun initPaints() {
        val defaultDisplay = (this.resources.displayMetrics)
        screenWidth = defaultDisplay.widthPixels

        gradientPaint = Paint()
        gradientPaint.style = Paint.Style.FILL
        bgPaint = Paint()
        bgPaint.style = Paint.Style.FILL
        bgPaint.color = Color.parseColor("#66000000")

        barHeight = DensityUtils.dpToPx(2f)
    }

    fun setMax(max: Long) {
        this.max = max
        // Uses the display width, not the view's measured width; e.g. a 1080 px screen with max
        // 540 gives 2 px per unit.
        pixelsPerUnit = (screenWidth * 1f / this.max)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawProgress(canvas)
    }

    private fun drawProgress(canvas: Canvas) {
        val width = progress * pixelsPerUnit
        val left = Math.round(width).toFloat()
        // The gradient is rebuilt on every draw so that both colors always stretch across exactly
        // the current filled length.
        val gradient = LinearGradient(0f, 0f, left, 0f, gradientColors, null, Shader.TileMode.CLAMP)
        gradientPaint.shader = gradient

        // Clamps the filled length to the screen width when progress exceeds max.
        if (left < screenWidth.toFloat()) {
            canvas.drawRect(0f, 0f, left, barHeight.toFloat(), gradientPaint)
        } else {
            canvas.drawRect(0f, 0f, screenWidth.toFloat(), barHeight.toFloat(), gradientPaint)
        }
    }
}
