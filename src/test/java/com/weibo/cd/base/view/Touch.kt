package com.weibo.cd.base.view

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.Shadows.shadowOf

/**
 * One finger on [view] at x, moving up and down slowly (50 ms a step). Each move carries the last
 * point as history, as real moves do.
 */
class Finger(private val view: View, private val x: Float) {
    private val downTime = SystemClock.uptimeMillis()
    private var time = downTime
    private var lastY = 0f

    private fun send(action: Int, y: Float) {
        // A move is built at the previous point and the new point batched onto it, so getY gives y
        // and the history holds lastY.
        val ev = MotionEvent.obtain(downTime, time, action, x, if (action == MotionEvent.ACTION_MOVE) lastY else y, 0)
        if (action == MotionEvent.ACTION_MOVE) ev.addBatch(time, x, y, 1f, 1f, 0)
        view.dispatchTouchEvent(ev)
        ev.recycle()
        // lastY starts at 0, so down must come before move.
        lastY = y
    }

    fun down(y: Float) = apply { send(MotionEvent.ACTION_DOWN, y) }

    fun move(toY: Float, steps: Int = 10) = apply {
        val from = lastY
        for (i in 1..steps) {
            time += 50
            // Steps end exactly on toY: from 0 to 100 in 10 steps gives 10, 20, … 100.
            send(MotionEvent.ACTION_MOVE, from + (toY - from) * i / steps)
        }
    }

    fun up() {
        time += 50
        send(MotionEvent.ACTION_UP, lastY)
        // Runs whatever the gesture posted, such as a fling or a settle.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun drag(view: View, x: Float, fromY: Float, toY: Float) = Finger(view, x).down(fromY).move(toY).up()

/**
 * Robolectric runs view animations without the draw pass that ends them with View.onAnimationEnd,
 * which is where, e.g., SwipeRefreshLayout calls its listener: this makes that call.
 */
fun animationEnded(view: View) {
    // getDeclaredMethod sees only View's own methods; invoke still runs a subclass override.
    View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(view)
}
