/*
 * Draws a filled, anti-aliased teardrop bubble in one color: a circular arc on the left joined by
 * a curve to a point on the right. onMeasure fixes the view at three bubble sizes square, whatever
 * the parent asks, and sets the circle's box. onDraw rebuilds the path from that box on each draw.
 * setColor redraws only when the color changes.
 */
package com.weibo.xvideo.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.weibo.cd.base.util.DensityUtils
import kotlin.math.sqrt

class ColorPickBubbleView : View {

    private val path = Path()
    private val rect = RectF()
    private val paint = Paint()
    private var color = Color.WHITE
    /**
     * Circle radius in pixels; the arc's box is twice this wide.
     */
    private var bubbleSize = DensityUtils.dpToPx(context, 17f)


    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension((bubbleSize * 3f).toInt(), (bubbleSize * 3f).toInt())
        // With s = bubbleSize, the box spans x 0..2s and y s/2..5s/2, so its centre (s, 3s/2) sits
        // on the view's vertical middle.
        rect.set(0f, bubbleSize / 2f, 2f * bubbleSize, bubbleSize / 2f + bubbleSize * 2f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        path.reset()
        // Starts at 60° (lower right, since y grows downward) and sweeps 240° round the left side,
        // leaving the right 120° open for the tip.
        path.arcTo(rect, 60f, 240f)
        // Half sizes use integer division, as the view's measured dimensions are whole pixels
        path.quadTo(3f * bubbleSize / 2f,
                (width / 2 - sqrt(3.0) / 2f * bubbleSize).toFloat(),
                width - bubbleSize / 3f,
                (height / 2).toFloat())
        // Closing returns to the arc's 60° start point, forming the tip's lower edge.
        path.close()
        paint.color = color
        canvas.drawPath(path, paint)
    }

    fun setColor(color: Int) {
        if (this.color != color) {
            this.color = color
            invalidate()
        }
    }
}
