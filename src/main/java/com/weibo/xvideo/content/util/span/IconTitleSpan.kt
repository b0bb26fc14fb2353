/*
 * Draws an icon followed by a one-line title as a single replacement span with a fixed height
 * taken from resources. The constructor sets up the span's own paint, icon bounds, total width and
 * text baseline once. getSize and draw then only read those precomputed values, and the paint
 * passed in by the text layout is not used for drawing.
 */
package com.weibo.xvideo.content.util.span

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.text.style.ReplacementSpan
import com.weibo.xvideo.content.R

class IconTitleSpan(context: Context, private val title: String, private val icon: Drawable) : ReplacementSpan() {

    private var paint: Paint
    private var height: Int
    private var width: Int
    private var iconWidth: Int
    private var textX: Int
    private var baseline = 0f

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        paint.textSize = context.resources.getDimension(R.dimen.interested_desc_text_size)
        paint.color = ContextCompat.getColor(context, R.color.text_color_click)
        height = context.resources.getDimensionPixelSize(R.dimen.feed_link_height)
        iconWidth = context.resources.getDimensionPixelSize(R.dimen.feed_link_icon_width)
        icon.setBounds(0, 0, iconWidth, iconWidth)
        width = iconWidth + paint.measureText(title, 0, title.length).toInt()
        textX = iconWidth
        computeBaseline()
    }

    // Baseline that centers the text vertically within the span height
    private fun computeBaseline() {
        val fm = paint.fontMetrics
        val height = this.height - (this.height - (fm.bottom - (fm.top + fm.ascent) / 2)) / 2 - fm.bottom
        baseline = height
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            // Reports the span as exactly height tall above the baseline with nothing below, so
            // the line grows to fit it.
            fm.ascent = -height
            fm.descent = 0
            fm.top = fm.ascent
            fm.bottom = 0
        }
        return width
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        canvas.save()
        // Centers the span's box within the line; for example, a line from top 0 to bottom 60 with
        // height 40 shifts down by 10.
        val transY = top + (bottom - top - height) / 2
        canvas.translate(x, transY.toFloat())
        drawContent(canvas)
        canvas.restore()
    }

    private fun drawContent(canvas: Canvas) {
        canvas.save()
        // Vertically centers the square icon and rounds up on odd differences: height 40 and
        // iconWidth 25 give ceil(7.5) = 8.
        val transY = Math.ceil((height - iconWidth) / 2.toDouble()).toInt()
        canvas.translate(0f, transY.toFloat())
        icon.draw(canvas)
        canvas.restore()
        canvas.drawText(title, textX.toFloat(), baseline, paint)
    }
}
