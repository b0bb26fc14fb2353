package com.weibo.xvideo.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.weibo.cd.base.util.DensityUtils

/**
 * A strip of text colours picked by a tap or a slide; the framed cell is the current colour, and
 * each new pick goes to the listener.
 */
class ColorSeekView : View {

    interface IChangeTextColorListener {
        fun updateTextColor(color: Int)
    }

    private val colors = intArrayOf(Color.WHITE, Color.BLACK, 0xFFFF3B30.toInt(), 0xFFFF9500.toInt(),
            0xFFFFCC00.toInt(), 0xFF4CD964.toInt(), 0xFF5AC8FA.toInt(), 0xFF007AFF.toInt(),
            0xFF5856D6.toInt(), 0xFFFF2D55.toInt())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var position = 0
    private var listener: IChangeTextColorListener? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        framePaint.style = Paint.Style.STROKE
        framePaint.strokeWidth = DensityUtils.dpToPx(2f).toFloat()
        framePaint.color = Color.GRAY
    }

    fun setIChangeTextColor(listener: IChangeTextColorListener) {
        this.listener = listener
    }

    /**
     * Frames the cell of color; a colour the strip doesn't hold leaves the frame where it is.
     */
    fun setSeekBarPositionByColor(color: Int) {
        val index = colors.indexOf(color)
        if (index >= 0) {
            position = index
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = width / 1f / colors.size
        for (i in colors.indices) {
            paint.color = colors[i]
            canvas.drawRect(i * cell, 0f, (i + 1) * cell, height.toFloat(), paint)
        }
        val inset = framePaint.strokeWidth / 2
        canvas.drawRect(position * cell + inset, inset, (position + 1) * cell - inset, height - inset, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            // The cell under the finger, e.g. x = 100 on a 400 px strip of 10 is cell 2.
            val index = Math.min(colors.size - 1, Math.max(0, (event.x * colors.size / width).toInt()))
            if (index != position) {
                position = index
                invalidate()
                listener?.updateTextColor(colors[index])
            }
            return true
        }
        return super.onTouchEvent(event)
    }
}
