/*
 * A text view that draws two filled rectangles behind its text. The first runs from a 3 dp inset
 * at the top and left to the bottom-right corner. The second is a 10 dp square at the top-left
 * corner, drawn over the first.
 */
package com.weibo.xvideo.content.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

import com.weibo.cd.base.util.DensityUtils

class TopicView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val mBackgroundTargetRect = Rect()

    /**
     * Property initializers run before each constructor body, so the Rect already exists here.
     * Left and top are set once; right and bottom are set on every draw from the current size.
     */
    private fun init() {
        mBackgroundTargetRect.left = DensityUtils.dpToPx(OFFSET_X.toFloat())
        mBackgroundTargetRect.top = DensityUtils.dpToPx(OFFSET_Y.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        mPaint.style = Paint.Style.FILL
        mBackgroundTargetRect.bottom = height
        mBackgroundTargetRect.right = width
        mPaint.color = Color.parseColor("#330000FE")
        canvas.drawRect(mBackgroundTargetRect, mPaint)
        mPaint.color = Color.parseColor("#FF0000FE")
        canvas.drawRect(0f, 0f, DensityUtils.dpToPx(RECT_SIZE.toFloat()).toFloat(), DensityUtils.dpToPx(RECT_SIZE.toFloat()).toFloat(), mPaint)
        // Called last so the text is drawn on top of both rectangles.
        super.onDraw(canvas)
    }

    companion object {
        private const val RECT_SIZE = 10
        private const val OFFSET_X = 3
        private const val OFFSET_Y = 3
    }

}
