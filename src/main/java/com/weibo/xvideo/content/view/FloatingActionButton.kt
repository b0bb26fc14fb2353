/*
 * Moves an image button below its resting spot and back by animating its vertical translation,
 * either through show and hide or from the scroll events of an attached RecyclerView. Each toggle
 * compares the requested state with isVisible and does nothing when they already match, so many
 * scroll events in one direction animate only once. The hidden offset is the view height plus the
 * bottom margin, and if the view has no height yet the change waits for the next pre-draw pass. An
 * optional ScrollDirectionListener is told about the same scroll decisions the button acts on.
 */
package com.weibo.xvideo.content.view

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import com.weibo.cd.base.util.PixelUtil
import com.weibo.cd.base.view.recycler.RecyclerViewEx

class FloatingActionButton : AppCompatImageView {

    private var topOffset: Int = 0
    private val mInterpolator = AccelerateDecelerateInterpolator()

    private var isVisible = true
    /**
     * Resolved lazily: while the stored value is zero or negative, each read falls back to the
     * bottom margin of MarginLayoutParams and caches it, so a positive value from setMarginBottom
     * wins and setting zero reverts to the layout margin.
     */
    private var marginBottom: Int = 0
        get() {
            if (field <= 0) {
                val params = layoutParams
                if (params is ViewGroup.MarginLayoutParams) {
                    field = params.bottomMargin
                }
            }
            return field
        }

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {

    }

    interface ScrollDirectionListener {
        fun onScrollDown()

        fun onScrollUp()
    }


    /**
     * Each call registers a new detector, so attaching twice to one RecyclerView notifies the
     * listener twice for every qualifying scroll.
     */
    fun attachToRecyclerView(recyclerView: RecyclerView, directionListener: ScrollDirectionListener? = null) {
        val scrollDetector = RecyclerViewScrollDetectorImpl()
        scrollDetector.setScrollDirectionListener(directionListener)
        recyclerView.addOnScrollListener(scrollDetector)
    }

    fun show(animate: Boolean = true) {
        toggle(true, animate, false)
    }

    fun hide(animate: Boolean = true) {
        toggle(false, animate, false)
    }

    fun setTopOffset(topOffset: Int) {
        this.topOffset = topOffset
    }

    fun setMarginBottom(marginBottom: Int) {
        this.marginBottom = marginBottom
    }

    /**
     * force skips both the state comparison and the zero-height deferral; only the pre-draw
     * callback passes it, because isVisible already holds the new state by then and the normal
     * check would skip the work.
     */
    private fun toggle(visible: Boolean, animate: Boolean, force: Boolean) {
        if (isVisible != visible || force) {
            isVisible = visible
            val height = height
            // A zero height means the view is not laid out, so the hidden offset would be only the
            // margin; the move is postponed to the first pre-draw, when the real height is known.
            if (height == 0 && !force) {
                val vto = viewTreeObserver
                if (vto.isAlive) {
                    vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            val currentVto = viewTreeObserver
                            if (currentVto.isAlive) {
                                // Removed before toggling so the callback runs just once.
                                currentVto.removeOnPreDrawListener(this)
                            }
                            toggle(visible, animate, true)
                            return true
                        }
                    })
                    return
                }
            }
            // Example: height 56 px and bottomMargin 16 px give 72 px, moving the button fully
            // past the gap beneath it.
            val translationY = if (visible) 0 else height + marginBottom
            if (animate) {
                animate().setInterpolator(mInterpolator).setDuration(TRANSLATE_DURATION_MILLIS.toLong())
                        .translationY(translationY.toFloat())
            } else {
                this.translationY = translationY.toFloat()
            }
        }
    }

    /**
     * 判断RecyclerView的滚动方向
     */
    inner class RecyclerViewScrollDetectorImpl : RecyclerView.OnScrollListener() {
        private var directionListener: ScrollDirectionListener? = null

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Deltas of about 4 dp or less are ignored, so tiny movements do not toggle the
            // button.
            if (Math.abs(dy) > SCROLL_THRESHOLD) {
                if (dy > 0) {
                    val rv = recyclerView as? RecyclerViewEx
                    // With a positive topOffset and a RecyclerViewEx, scrolling toward the end
                    // does not hide the button until scrollOffset reaches topOffset; with
                    // topOffset 300 and scrollOffset 120 it returns early.
                    if (rv != null && topOffset > 0 && rv.scrollOffset < topOffset) {
                        return
                    }
                    onScrollUp()
                } else {
                    onScrollDown()
                }
            }
        }

        fun setScrollDirectionListener(directionListener: ScrollDirectionListener?) {
            this.directionListener = directionListener
        }

        private fun onScrollDown() {
            show()
            if (directionListener != null) {
                directionListener!!.onScrollDown()
            }
        }

        private fun onScrollUp() {
            hide()
            if (directionListener != null) {
                directionListener!!.onScrollUp()
            }
        }
    }

    companion object {
        private const val TRANSLATE_DURATION_MILLIS = 200L
        private var SCROLL_THRESHOLD = PixelUtil.dpToPx(4f)
    }
}
