/*
 * Pager whose swiping can be switched off entirely and that gives up a rightward drag starting
 * near the left edge on the first page. ACTION_DOWN records the start x, and each ACTION_MOVE
 * compares the current x against it. Returning false from interception leaves the gesture to the
 * parent.
 */
package com.weibo.xvideo.content.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

class DrawerViewPager : LockableViewPager {

    companion object {
        /**
         * Width in pixels of the left-edge strip, compared against the raw touch x.
         */
        private const val DRAWER_TOUCH_PADDING = 128
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var mXDistance: Float = 0f
    private var mXLast: Float = 0f
    private var mDisableScroll = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (mDisableScroll) {
            return false
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                mXDistance = 0f
                mXLast = ev.x
            }
            MotionEvent.ACTION_MOVE -> {
                // A rightward swipe starting near the left edge on the first page is left to the drawer
                if (mXLast < DRAWER_TOUCH_PADDING) {
                    val currentX = ev.x
                    val curDistance = mXLast - currentX
                    if (curDistance < 0 && currentItem == 0) {
                        return false
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    fun setDisableScroll(disableScroll: Boolean) {
        mDisableScroll = disableScroll
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With scrolling disabled the pager consumes no touches, so they are not handled here.
        return !mDisableScroll && super.onTouchEvent(event)
    }
}
