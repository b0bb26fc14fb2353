/*
 * Provides lazy view lookups for activities and BaseFragment. The first read of the Lazy calls
 * findViewById through the finder lambdas and caches that view, so reads must come after the
 * layout exists.
 */
package com.weibo.xvideo.base.util

import android.app.Activity
import android.view.View
import com.weibo.cd.base.BaseFragment

val Activity.getActivityFinder: (Activity, Int) -> View?
    get() = createActivityFinder
val BaseFragment.getFragmentFinder: (BaseFragment, Int) -> View?
    get() = createFragmentFinder

fun <V : View> Activity.lazyActivityView(id: Int): Lazy<V> = lazy { getActivityFinder(this, id) as V }

fun <V : View> BaseFragment.lazyFragmentView(id: Int): Lazy<V> = lazy { getFragmentFinder(this, id) as V }

private val Activity.createActivityFinder: (Activity, Int) -> View?
    get() = { activity, id -> activity.findViewById(id) }

private val BaseFragment.createFragmentFinder: (BaseFragment, Int) -> View?
    get() = { fragment, id -> fragment.findViewById(id) }
