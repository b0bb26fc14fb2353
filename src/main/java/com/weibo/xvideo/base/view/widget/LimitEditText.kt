/*
 * An EditText that caps input by a weighted length, not a character count: chars from U+0391 to
 * U+FFE5 weigh 1, chars up to U+00FF weigh 0.5, and all others weigh 0. The limit comes from the
 * limitSize attribute (default 140) or from setLimitSize. Either way it is installed as the view's
 * only InputFilter. That filter rejects or trims typed or pasted text so the total weight stays
 * within the limit, and shows a toast when it does.
 */
package com.weibo.xvideo.base.view.widget

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.util.AttributeSet
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.R

class LimitEditText : AppCompatEditText {
    private var mLimitSize: Int = 0
    private var mInputFilters: Array<InputFilter>? = null

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // With null attrs, as from the one-argument constructor, no value is found and the limit
        // falls back to 140; the TypedArray must be recycled once it has been read.
        val array = context.obtainStyledAttributes(attrs, R.styleable.LimitEditText)
        mLimitSize = array.getInteger(R.styleable.LimitEditText_limitSize, DEFAULT_LIMIT_SIZE)
        array.recycle()
        mInputFilters = arrayOf(LimitInputFilter(mLimitSize) as InputFilter)
        filters = mInputFilters
    }

    /**
     * Replaces the whole filter array, so any other filters set on the view are dropped; text
     * already in the view is not checked again.
     */
    fun setLimitSize(limit: Int) {
        mLimitSize = limit
        mInputFilters = arrayOf(LimitInputFilter(limit) as InputFilter)
        filters = mInputFilters
    }

    /**
     * Remaining weight as a Float; for example, limit 140 with text "ab你" (0.5 + 0.5 + 1) gives
     * 138.0.
     */
    fun getValidLength() = mLimitSize - measureWeight(text.toString())

    private inner class LimitInputFilter(private val limit: Int) : InputFilter {

        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
            var format: String
            //原内容长度
            val dindex = when {
                dest != null && !TextUtils.isEmpty(dest) -> {
                    // Weight left once the replaced range dstart..dend is removed, so replacing a
                    // selection frees its weight; for example, dest "你好" with "好" selected gives
                    // 1.0.
                    val length = measureWeight(dest.toString()) - measureWeight(dest.subSequence(dstart, dend).toString())
                    //原内容已达到最大长度,不再接受输入并给出吐司提示
                    if (length >= limit) {
                        format = context.getString(R.string.text_input_most)
                        format = String.format(format, "" + limit)
                        ToastUtils.show(format)
                        return ""
                    }
                    length
                }
                else -> 0F
            }
            //需要加入的内容长度
            val sindex = when {
                source != null && !TextUtils.isEmpty(source) -> {
                    measureWeight(source.toString())
                }
                else -> 0F
            }
            when {
                // A source of weight 0, such as the empty source of a deletion, returns "", which
                // lets the deletion go through and drops text made only of weight-0 chars.
                sindex > 0 -> {
                    when {
                        // An exact fit is accepted: remaining weight 139 plus source "ab" (1.0)
                        // equals a limit of 140, so the source is kept.
                        dindex + sindex <= limit -> {
                            return source
                        }
                        //源字符串长度 加 需要加入的字符串长度超出最大值
                        else -> {
                            //若超出最大长度，则只将超出部分删去,并给出吐司提示
                            val sub = truncateToWeight(source!!.toString(), minOf(limit - dindex, sindex))
                            // The prefix above fits the room left; for example, room 0.5 with
                            // source "你a" yields "" because 你 alone already exceeds it.
                            format = context.getString(R.string.text_input_most)
                            format = String.format(format, "" + limit)
                            ToastUtils.show(format)
                            return sub
                        }
                    }
                }
                else -> return ""//源字符串长度为零
            }
        }
    }

    companion object {
        private const val DEFAULT_LIMIT_SIZE = 140

        fun measureWeight(str: String): Float {
            var w = 0F
            for (c in str.toCharArray()) {
                // For example, "ab你" weighs 2.0, since digits and Latin letters count as half.
                w += if (c in '\u0391'..'\uFFE5') {
                    1F
                } else if (c <= '\u00FF') {
                    0.5F
                } else {
                    0F
                }
            }
            return w
        }

        /**
         * Returns the prefix before the first char whose running weight exceeds weight; weight below
         * the first char's weight returns "".
         */
        fun truncateToWeight(str: String, weight: Float): String {
            var f = 0F
            for ((index, c) in str.toCharArray().withIndex()) {
                f += if (c in '\u0391'..'\uFFE5') {
                    1F
                } else if (c <= '\u00FF') {
                    0.5F
                } else {
                    0F
                }
                // For example, "abc" with weight 1.0 runs 0.5, 1.0, then 1.5 > 1.0, so it returns
                // "ab".
                if (f > weight) {
                    return str.substring(0, index)
                }
            }
            return str
        }
    }
}
