package com.weibo.xvideo.content.view.slidingupview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * A layout whose last child is a panel that slides up over the other children. EXPANDED shows the
 * panel, COLLAPSED moves it below the bottom edge; dragging the panel down by a third of its height
 * collapses it, a shorter drag springs back. While the input is shown the panel does not drag.
 */
class SlidingUpPanelLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class PanelState { EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING }

    interface PanelSlideListener {
        fun onPanelSlide(panel: View, slideOffset: Float)
        fun onPanelStateChanged(panel: View, previousState: PanelState, newState: PanelState)
    }

    private val listeners = ArrayList<PanelSlideListener>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var state = PanelState.COLLAPSED
    private var downY = 0f
    private var dragging = false
    private var mIsShowInput = false

    var panelState: PanelState
        get() = state
        set(value) {
            // With no child the setter does nothing, and the state stays as it was.
            val panel = panel ?: return
            // Every state but EXPANDED moves the panel off screen, by the larger of the layout and
            // panel heights, so a panel taller than the layout is still fully hidden.
            panel.translationY = if (value == PanelState.EXPANDED) 0f else height.toFloat().coerceAtLeast(panel.height.toFloat())
            setState(value)
        }

    private val panel: View?
        get() = if (childCount == 0) null else getChildAt(childCount - 1)

    fun addPanelSlideListener(listener: PanelSlideListener) {
        listeners.add(listener)
    }

    fun setmIsShowInput(show: Boolean) {
        mIsShowInput = show
    }

    private fun setState(value: PanelState) {
        // A repeated state notifies no one, so DRAGGING reaches listeners once per drag, not on
        // every move.
        if (value == state) return
        val previous = state
        state = value
        // Iterating a copy lets a listener add listeners during the callback without breaking the
        // loop.
        panel?.let { p -> listeners.toList().forEach { it.onPanelStateChanged(p, previous, value) } }
    }

    /** Only a downward drag on the panel, with its list at the top, is taken from the children. */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val panel = panel ?: return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            // Input hidden, panel expanded, a downward move past the touch slop, a touch that
            // started on the panel, and nothing inside it able to scroll up.
            MotionEvent.ACTION_MOVE -> if (!mIsShowInput && state == PanelState.EXPANDED && ev.y - downY > touchSlop
                    && downY >= panel.top && !canScrollUp(panel)) {
                dragging = true
            }
        }
        // Once true, the rest of the gesture goes to onTouchEvent instead of the children.
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val panel = panel ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // Follows the finger from the down point but never rises above the expanded
                // position.
                panel.translationY = (event.y - downY).coerceAtLeast(0f)
                setState(PanelState.DRAGGING)
                // 1 when expanded, 0 at a full panel height. E.g. a 300 px panel dragged 100 px
                // gives 0.667. The height floor of 1 avoids dividing by zero.
                listeners.toList().forEach { it.onPanelSlide(panel, 1 - panel.translationY / panel.height.coerceAtLeast(1)) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                // E.g. a 900 px panel released more than 300 px down collapses; otherwise it
                // springs back to expanded.
                panelState = if (panel.translationY > panel.height / 3f) PanelState.COLLAPSED else PanelState.EXPANDED
            }
        }
        // Keeps claiming the gesture while dragging so the move and up events keep arriving.
        return dragging || super.onTouchEvent(event)
    }

    private fun canScrollUp(view: View): Boolean {
        // Any scrollable descendant counts, so a nested list that is not at its top keeps the drag
        // for itself.
        if (view.canScrollVertically(-1)) return true
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) if (canScrollUp(view.getChildAt(i))) return true
        }
        return false
    }
}
