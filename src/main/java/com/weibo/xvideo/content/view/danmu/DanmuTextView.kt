/*
 * Scrolls lines of text from the right edge to the left on a single track, driven by a draw loop
 * that schedules itself. Queued items wait in restItems, and onDraw moves them one at a time into
 * activeItems once the newest active item has left enough room. Each frame draws every active item
 * at its x offset, then shifts them all left by speed. While playing, each frame posts the next
 * one and tells the listener whenever the queue is empty so it can refill. The track becomes
 * finished once both lists are empty, and addDanmu restarts it from there.
 */
package com.weibo.xvideo.content.view.danmu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import com.weibo.cd.base.util.DensityUtils

/**
 * 自定义view，实现弹幕的效果
 */
class DanmuTextView : View {

    /**
     * Items waiting to enter, in arrival order; addDanmu appends to the end and onDraw takes from
     * the front.
     */
    private val restItems = ArrayList<DanmuItem>()
    /**
     * Items on screen, ordered from oldest (leftmost) to newest (rightmost).
     */
    private val activeItems = ArrayList<DanmuItem>()
    private val textPaint = TextPaint()

    /**
     * Never assigned within this class, so it stays 0: frames are posted with no delay, and
     * setSpeed treats the delay as 1 ms.
     */
    private var frameDelay = 0
    /**
     * Track width in pixels, taken from onLayout; each new item starts at this x.
     */
    private var width = 0
    var state: Int = 0
        private set
    private var speed: Int = 0
    private var stateListener: DanmuStateListener? = null

    val restDataSize: Int
        get() = restItems.size

    constructor(context: Context) : super(context) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initPaint()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            setMeasuredDimension(width, height)
        } else {
            val fm = textPaint.fontMetrics
            // Without an exact height, the view sizes itself to one line of text plus 10 px.
            setMeasuredDimension(width, (fm.bottom - fm.top + 10).toInt())
        }
    }

    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            width = right - left
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (state == STATE_PLAYING) {
            var item: DanmuItem? = null
            if (activeItems.size > 0) {
                val last = activeItems[activeItems.size - 1]
                val first = activeItems[0]
                // Drops the oldest item once its right edge has passed x = 0; at most one item is
                // removed per frame.
                if (first.x + first.width <= 0) {
                    activeItems.removeAt(0)
                }
                // Releases the next queued item only when the newest item leaves at least 120 px
                // of empty track behind it. E.g. width 1000 with the last item at x 700 and width
                // 200 leaves 100 px, so nothing enters yet.
                if (width - (last.x + last.width) >= 120 && restItems.size > 0) {
                    item = restItems.removeAt(0)
                }
            } else if (restItems.size > 0) {
                item = restItems.removeAt(0)
            }
            item?.let {
                it.x = width
                activeItems.add(it)
            }
            for (danmuItem in activeItems) {
                canvas.save()
                canvas.translate(danmuItem.x.toFloat(), 0f)
                danmuItem.layout!!.draw(canvas)
                canvas.restore()
            }
            advanceItems()
            val listener: DanmuStateListener? = stateListener
            // Fires on every playing frame while the queue is empty, not just once, so the
            // listener can be called repeatedly until it adds data.
            if (restItems.size == 0 && listener != null) {
                listener.onDataOver(this)
            }
            if (activeItems.size == 0 && restItems.size == 0) {
                state = STATE_FINISHED
            }
            // The loop continues even after switching to finished; the next frame then takes the
            // non-playing branch and stops posting.
            postInvalidateDelayed(frameDelay.toLong())
        } else if (state == STATE_PAUSED) {
            for (danmuItem in activeItems) {
                canvas.save()
                canvas.translate(danmuItem.x.toFloat(), 0f)
                danmuItem.layout!!.draw(canvas)
                canvas.restore()
            }
        } else {
            state == STATE_IDLE || state == STATE_FINISHED
        }
    }

    private fun initPaint() {
        textPaint.textSize = DensityUtils.spToPx(14f).toFloat()
        textPaint.color = Color.WHITE
        textPaint.isDither = true
        textPaint.setShadowLayer(1f, 1f, 1f, 0x26000000)
        textPaint.isAntiAlias = true

        speed = 5
    }

    private fun advanceItems() {
        for (item in activeItems) {
            // x is the item's left edge; every item moves left by speed px per frame.
            item.x = item.x - speed
        }
    }

    fun setSpeed(pPS: Int) {
        // Converts pixels per second into pixels per frame, e.g. 300 px/s with a 20 ms delay gives
        // 6 px per frame; a zero delay is treated as 1 ms. A positive rate moves at least 1 px per
        // frame.
        val pixels = (pPS / (1000f / if (frameDelay == 0) 1 else frameDelay)).toInt()
        speed = if (pPS > 0 && pixels == 0) 1 else pixels
    }

    fun start() {
        // Only a state change triggers a redraw, so calling start while already playing does not
        // begin a second frame loop.
        if (state != STATE_PLAYING) {
            state = STATE_PLAYING
            invalidate()
        }
    }

    fun pause() {
        if (state != STATE_PAUSED) {
            state = STATE_PAUSED
            invalidate()
        }
    }

    fun reset() {
        restItems.clear()
        activeItems.clear()
        state = STATE_IDLE
        // Restores the default speed from initPaint, discarding any value set through setSpeed.
        speed = 5
        invalidate()
    }

    fun setStateListener(listener: DanmuStateListener) {
        stateListener = listener
    }

    fun addDanmu(list: ArrayList<CharSequence>?) {
        if (list != null && list.size > 0) {
            for (s in list) {
                val item = DanmuItem()
                // The drawn text is cut to a width of at most 20 times the text size, with an
                // ellipsis at the end.
                val ellipsize = TextUtils.ellipsize(s, textPaint, textPaint.textSize * 20, TextUtils
                        .TruncateAt.END)
                // Item width is the full, unellipsized text width plus 100 dp, so the spacing
                // check in onDraw counts that padding as part of the item.
                item.width = textPaint.measureText(s, 0, s.length).toInt() + DensityUtils.dpToPx(
                    100f
                )
                item.layout = StaticLayout(ellipsize, textPaint, item.width, Layout.Alignment
                        .ALIGN_NORMAL, 1f, 0f, false)
                restItems.add(item)
            }

            // Adding to a finished track restarts it; an idle or paused track stays as it is.
            if (state == STATE_FINISHED) {
                start()
            }
        }
    }

    private class DanmuItem {
        var layout: StaticLayout? = null
        var x: Int = 0
        var width: Int = 0
    }

    interface DanmuStateListener {
        fun onDataOver(danmuTrace: DanmuTextView)
    }

    companion object {
        private const val STATE_PLAYING = 1
        private const val STATE_PAUSED = 2
        private const val STATE_IDLE = 3
        private const val STATE_FINISHED = 4

        /**
         * Exposes the private paused value so StartRunnable can compare it against state.
         */
        fun getPausedState(): Int {
            return STATE_PAUSED
        }
    }
}
