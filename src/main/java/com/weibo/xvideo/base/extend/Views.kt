package com.weibo.xvideo.base.extend

import android.app.Activity
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.BaseFragment
import com.weibo.xvideo.base.util.lazyActivityView
import com.weibo.xvideo.base.util.lazyFragmentView

/**
 * A view looked up by id on first use.
 */
fun <V : View> Activity.bindView(id: Int): Lazy<V> = lazyActivityView(id)

fun <V : View> BaseFragment.bindView(id: Int): Lazy<V> = lazyFragmentView(id)

/**
 * The JVM name keeps this from clashing with the extension above, which compiles to the same
 * signature.
 */
@JvmName("bindFragmentView")
fun <V : View> bindView(fragment: BaseFragment, id: Int): Lazy<V> = fragment.lazyFragmentView(id)

/**
 * Click handlers that let one click through per period (500 ms unless given).
 */
fun View.onClick(onClick: (View) -> Unit) = throttleClicks(onClick = onClick)

/**
 * rxClick and throttleClick behave exactly like onClick.
 */
fun View.rxClick(onClick: (View) -> Unit) = throttleClicks(onClick = onClick)

fun View.throttleClick(onClick: (View) -> Unit) = throttleClicks(onClick = onClick)

/**
 * time is the throttle period in milliseconds, used in place of the 500 ms default.
 */
fun click(view: View, time: Long, onClick: (View) -> Unit) = view.throttleClicks(time, onClick)

/**
 * Compound drawables by resource id; null or 0 leaves that side empty.
 */
fun TextView.setDrawables(@DrawableRes left: Int? = null, @DrawableRes top: Int? = null,
                          @DrawableRes right: Int? = null, @DrawableRes bottom: Int? = null) {
    // 0 tells Android to draw nothing on that side.
    setCompoundDrawablesWithIntrinsicBounds(left ?: 0, top ?: 0, right ?: 0, bottom ?: 0)
}

fun TextView.setLeftDrawable(@DrawableRes left: Int) = setDrawables(left)

fun TextView.setTextColorRes(@ColorRes color: Int) = setTextColor(ContextCompat.getColor(context, color))
