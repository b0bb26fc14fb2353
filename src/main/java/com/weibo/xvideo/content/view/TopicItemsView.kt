/*
 * Lays out children left to right in rows and starts a new row when the next child would pass the
 * content width. Items in a row are 32 px apart and rows are 16 px apart. onMeasure finds the
 * widest row and the total height, and onLayout repeats the same wrapping to place each child.
 */
package com.weibo.xvideo.content.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class TopicItemsView : ViewGroup {
    /**
     * Both spacings are raw pixels and are not scaled by density.
     */
    private val mHorizontalSpacing = 32

    private val mVerticalSpacing = 16

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val childCount = childCount
        val contentWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight

        // row is the widest finished line, lengthX the current line's width, lengthY the height of
        // finished lines plus their spacing, and height the tallest child in the current line.
        var row = 0
        var lengthX = 0
        var lengthY = 0
        var height = 0

        var isFirstItemInLine = true
        for (i in 0..(childCount - 1)) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)

            val spacing = if (isFirstItemInLine) 0 else mHorizontalSpacing

            // Example with 300 px of content and three 100 px children: the first gives 100, then
            // 100+32+100 = 232 fits, then 232+32+100 = 364 does not. The third child starts a
            // second line, and row keeps 232.
            if (contentWidth < lengthX + spacing + child.measuredWidth) {

                lengthY += height + mVerticalSpacing

                row = Math.max(row, lengthX)
                lengthX = 0
                isFirstItemInLine = true
                height = 0
            }

            height = Math.max(height, child.measuredHeight)

            if (!isFirstItemInLine) {
                lengthX += mHorizontalSpacing
            } else {
                isFirstItemInLine = false
            }

            lengthX += child.measuredWidth

        }

        // Adds the last line, which the loop never closes. With no children, content width and
        // height stay 0, leaving only padding.
        lengthY += height

        row = Math.max(row, lengthX)

        val width = measureWidth(widthMeasureSpec, row)
        val height1 = measureHeight(heightMeasureSpec, lengthY)

        setMeasuredDimension(width, height1)
    }

    private fun measureWidth(measureSpec: Int, rowWidth: Int): Int {
        val specMode = View.MeasureSpec.getMode(measureSpec)
        var specWidth = View.MeasureSpec.getSize(measureSpec)

        // An exact spec wins. Otherwise the widest row plus padding is capped under AT_MOST or
        // used as is when unspecified.
        if (specMode == View.MeasureSpec.EXACTLY) {
            return Math.max(specWidth, suggestedMinimumWidth)
        }

        val width = rowWidth + paddingLeft + paddingRight

        if (specMode == View.MeasureSpec.AT_MOST) {
            specWidth = Math.min(width, specWidth)
        } else {
            specWidth = width
        }

        return Math.max(specWidth, suggestedMinimumWidth)

    }

    private fun measureHeight(measureSpec: Int, contentHeight: Int): Int {
        val specMode = View.MeasureSpec.getMode(measureSpec)
        var specHeight = View.MeasureSpec.getSize(measureSpec)
        // The empty EXACTLY branch keeps the spec size.
        if (specMode == View.MeasureSpec.EXACTLY) {

        } else {
            val height = contentHeight + paddingTop + paddingBottom
            if (specMode == View.MeasureSpec.AT_MOST) {
                specHeight = Math.min(height, specHeight)
            } else {
                specHeight = height
            }
        }

        return Math.max(specHeight, suggestedMinimumHeight)

    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val startX = paddingLeft
        var childTop = paddingTop
        var lengthX = startX
        var lengthY = childTop
        // This is the full width including padding, so the wrap test below adds paddingRight and
        // lengthX starts at paddingLeft.
        val contentWidth = right - left
        val childCount = childCount

        var height = 0

        for (i in 0..(childCount - 1)) {
            val child = getChildAt(i)
            if (contentWidth < lengthX + child.measuredWidth + paddingRight) {
                lengthX = startX
                lengthY = lengthY + mVerticalSpacing + height
                childTop = lengthY
                height = 0
            }
            child.layout(lengthX, childTop, lengthX + child.measuredWidth, childTop + child.measuredHeight)
            // Spacing is added after each child, so the next wrap test already includes it,
            // matching the spacing check in onMeasure.
            lengthX += child.measuredWidth + mHorizontalSpacing
            height = Math.max(height, child.measuredHeight)
        }

    }

}
