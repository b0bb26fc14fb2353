package com.weibo.xvideo.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.RelativeLayout

/**
 * The small window of the dance screen: while draggable, a drag moves it inside its parent and a
 * tap stays a click.
 */
class DraggableRelativeLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var draggable = true
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    fun setDraggable(draggable: Boolean) {
        this.draggable = draggable
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!draggable) return super.onInterceptTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                downY = ev.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> dragging = dragging || isDrag(ev)
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!draggable) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging || isDrag(event)) {
                    dragging = true
                    moveBy(event.rawX - downX, event.rawY - downY)
                    downX = event.rawX
                    downY = event.rawY
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!dragging) performClick()
                dragging = false
            }
            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return true
    }

    private fun isDrag(ev: MotionEvent) =
            Math.abs(ev.rawX - downX) > touchSlop || Math.abs(ev.rawY - downY) > touchSlop

    private fun moveBy(dx: Float, dy: Float) {
        val parent = parent as? View ?: return
        val l = Math.max(0, Math.min(parent.width - width, left + dx.toInt()))
        val t = Math.max(0, Math.min(parent.height - height, top + dy.toInt()))
        layout(l, t, l + width, t + height)
    }
}
