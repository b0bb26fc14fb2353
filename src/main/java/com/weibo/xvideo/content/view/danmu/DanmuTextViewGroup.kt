/*
 * Stacks three DanmuTextView tracks vertically and feeds them all from one shared comment queue.
 * Whenever a track reports an empty queue through onDataOver, up to two comments are moved into
 * that track with emotion spans applied. Once six or fewer comments remain, the group asks the
 * GetMoreListener for more. Data passed to addData reaches a track only through that callback, so
 * a track must be playing before it pulls anything.
 */
package com.weibo.xvideo.content.view.danmu

import android.content.Context
import android.text.SpannableString
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.LinearLayout
import com.weibo.cd.base.util.DensityUtils
import com.weibo.xvideo.content.model.Comment
import com.weibo.xvideo.content.module.emotion.EmotionSpanner
import java.util.Random

class DanmuTextViewGroup : LinearLayout, DanmuTextView.DanmuStateListener {

    private var context: Context? = null
    private val visibleCount = 3
    private val danmuViews = ArrayList<DanmuTextView>()
    private val danmuData = ArrayList<Comment>()
    private var getMoreListener: GetMoreListener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    fun getDataSize(): Int {
        return danmuData.size
    }

    private fun init(context: Context) {
        this.context = context
        orientation = LinearLayout.VERTICAL
        for (i in 0 until visibleCount) {
            val danmuTextView = DanmuTextView(this.context!!)
            danmuTextView.setStateListener(this)
            danmuViews.add(danmuTextView)
            addView(danmuTextView)
        }
    }

    fun setGetMoreListener(listener: GetMoreListener?) {
        this.getMoreListener = listener
    }

    fun addData(list: List<Comment>?) {
        list?.let {
            danmuData.addAll(it)
        }
    }

    fun startAll(time: Boolean) {
        if (time) {
            // Starts the tracks in rotation from a random one, 800 ms apart; e.g. start 2 gives
            // tracks 2, 0 and 1 at 0, 800 and 1600 ms.
            val start = Random().nextInt(visibleCount)
            val size = danmuViews.size
            for (i in 0 until size) {
                val view = danmuViews[(start + i) % visibleCount]
                postDelayed(StartRunnable(view), (i * 800).toLong())
            }
        } else {
            for (view in danmuViews) {
                view.start()
            }
        }
    }

    fun pauseAll() {
        for (view in danmuViews) {
            view.pause()
        }
    }

    /**
     * Empties the shared queue and every track, leaving the tracks idle until they are started
     * again.
     */
    fun clearAll() {
        danmuData.clear()
        for (view in danmuViews) {
            view.reset()
        }
    }

    override fun onDataOver(danmuTrace: DanmuTextView) {
        if (danmuData.size == 0) {
            return
        }
        // Takes at most two comments per call. Comments with empty text are still removed but
        // skipped, so a track may receive fewer items or an empty list, which addDanmu ignores.
        val i = if (danmuData.size <= 2) danmuData.size else 2
        val list = ArrayList<CharSequence>()
        for (j in 0 until i) {
            val comment = danmuData.removeAt(0)
            if (!TextUtils.isEmpty(comment.text)) {
                val spannable = SpannableString(comment.text)
                EmotionSpanner.applyEmotions(context!!, spannable, DensityUtils.dpToPx(14f))
                list.add(spannable)
            }
        }
        danmuTrace.addDanmu(list)

        val listener = getMoreListener
        // Requests more on every call while six or fewer comments remain, so the listener may be
        // asked repeatedly before new data arrives.
        if (danmuData.size <= 6 && listener != null) {
            listener.addMore()
        }
    }

    interface GetMoreListener {
        fun addMore()
    }
}
