package com.weibo.xvideo.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * The word of an art-only button (style ArtLabel): before each frame it takes the visibility of the
 * button its android:labelFor names (a view of its parent), so it shows and hides with the button.
 */
class ArtLabel(context: Context, attrs: AttributeSet?) : TextView(context, attrs), ViewTreeObserver.OnPreDrawListener {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is held only while attached and removed again on detach.
        viewTreeObserver.addOnPreDrawListener(this)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(this)
        super.onDetachedFromWindow()
    }

    override fun onPreDraw(): Boolean {
        // labelFor is looked up among the parent's views only. If it is not found, the frame draws
        // unchanged.
        val shown = (parent as View).findViewById<View>(labelFor)?.visibility ?: return true
        // With no change, the frame goes ahead.
        if (shown == visibility) return true
        visibility = shown
        // this frame is dropped and laid out again with the word shown or hidden
        return false
    }
}
