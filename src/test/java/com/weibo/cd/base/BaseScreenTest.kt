/*
 * Runs Robolectric checks on BaseActivity and BaseFragment. ScreenActivity turns on the title bar
 * and the error view and adds a segment that logs its callbacks. The first test reads the title,
 * the top-activity tracking, each error-view state, the order in which lifecycle calls reach the
 * segment, and that no activity is left recorded after destroy. The second test adds a
 * LazyFragment with its own logging segment and checks that the lazy load happens once and that
 * hiding and showing reach the segment.
 */
package com.weibo.cd.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.segment.IData
import com.weibo.cd.base.view.ErrorView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseScreenTest {

    /**
     * Appends each callback name, in order, to a list the test owns, so whole sequences can be
     * compared.
     */
    class RecordingSegment(activity: BaseActivity, val events: MutableList<String>) : BaseSegment<IData>(activity) {
        override fun onStart() { events += "start" }
        override fun onResume() { events += "resume" }
        override fun onPause() { events += "pause" }
        override fun onStop() { events += "stop" }
        override fun onDestroy() { events += "destroy" }
        override fun onVisibilityChanged(visible: Boolean) { events += "visible=$visible" }
    }

    /**
     * Returning true from both hooks makes the base supply the toolbar_text view and mErrorView
     * that the test reads.
     */
    class ScreenActivity : BaseActivity() {
        val events = mutableListOf<String>()
        override fun hasTitleBar() = true
        override fun hasErrorView() = true
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(TextView(this).apply { text = "content" })
            setTitle("Title")
            // The segment is added during onCreate, so it sees every callback from start onward.
            mSegments.add(RecordingSegment(this, events))
        }
    }

    class LazyFragment : BaseFragment() {
        var lazyLoads = 0
        /**
         * The view content does not matter here; only the lazy-load count is checked.
         */
        override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(inflater.context)
        override fun initView(rootView: View) {}
        override fun onLazyLoad() { lazyLoads++ }
    }

    @Test
    fun activityShowsTitleAndStatesAndDrivesSegments() {
        // setup() drives the activity through create, start and resume.
        val controller = Robolectric.buildActivity(ScreenActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("Title", activity.findViewById<TextView>(R.id.toolbar_text).text.toString())
        assertEquals(activity, BaseApplication.gContext.topActivity)

        val errorView = activity.mErrorView
        // Each state is checked in turn: empty shows empty_text, error shows load_failed_retry,
        // loading shows the progress view and normal hides the whole view.
        errorView.setState(ErrorView.STATE_EMPTY)
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(activity.getString(R.string.empty_text), activity.findViewById<TextView>(R.id.error_text).text.toString())
        errorView.setState(ErrorView.STATE_ERROR)
        assertEquals(activity.getString(R.string.load_failed_retry), activity.findViewById<TextView>(R.id.error_text).text.toString())
        errorView.setState(ErrorView.STATE_LOADING)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error_progress).visibility)
        errorView.setState(ErrorView.STATE_NORMAL)
        assertEquals(View.GONE, errorView.visibility)

        controller.pause().stop().destroy()
        // Because the list must match exactly, this also shows that no visibility entries reached
        // the activity's segment in this run.
        assertEquals(listOf("start", "resume", "pause", "stop", "destroy"), activity.events)
        // After destroy, the application holds no activities.
        assertEquals(false, BaseApplication.gContext.hasActivities())
    }

    @Test
    fun fragmentLoadsLazilyOnceAndTellsSegmentsWhenHidden() {
        val activity = Robolectric.buildActivity(ScreenActivity::class.java).setup().get()
        val fragment = LazyFragment()
        val events = mutableListOf<String>()
        // The segment is added before the commit, so it sees the hide and show that follow.
        fragment.mSegments.add(RecordingSegment(activity, events))
        activity.supportFragmentManager.beginTransaction().add(fragment, "lazy").commitNow()
        assertEquals(1, fragment.lazyLoads)

        activity.supportFragmentManager.beginTransaction().hide(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().show(fragment).commitNow()
        // Calling onResume again by hand must not cause a second lazy load.
        fragment.onResume()
        assertEquals(1, fragment.lazyLoads)
        // The filter drops lifecycle entries; hide must give visible=false and show must give
        // visible=true.
        assertEquals(listOf("visible=false", "visible=true"), events.filter { it.startsWith("visible") })
    }
}
