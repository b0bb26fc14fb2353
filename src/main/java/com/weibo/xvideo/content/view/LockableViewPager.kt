/*
 * A ViewPager whose swiping can be switched off with isLocked; page changes made from code still
 * work but are never animated while locked.
 */
package com.weibo.xvideo.content.view

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

open class LockableViewPager : ViewPager {

    var isLocked = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * When locked it never intercepts, so touches reach the page's children. An
     * IllegalArgumentException from the base class is logged and treated as not intercepted.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (!isLocked) {
            try {
                super.onInterceptTouchEvent(ev)
            } catch (ex: IllegalArgumentException) {
                ex.printStackTrace()
                false
            }

        } else {
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        try {
            // Because of the short-circuit, the base class never sees the event while locked.
            return !isLocked && super.onTouchEvent(event)
        } catch (ex: Exception) {
            ex.printStackTrace()
            return !isLocked
        }
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        super.setCurrentItem(item, !isLocked && smoothScroll)
    }
}
