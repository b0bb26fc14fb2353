/*
 * Checks the application boot under Robolectric: the manifest's Application class is created and
 * registered as BaseApplication.instance, and the notice polling runs only while at least one
 * activity is started.
 */
package com.weibo.ido

import android.app.Activity
import com.weibo.cd.base.BaseApplication
import com.weibo.xvideo.base.manager.NoticeNumberManager
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.util.Storage
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppBootTest {

    @Test
    fun manifestBootsTheApplication() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(IdoApplication::class.java, app.javaClass)
        assertSame(app, BaseApplication.instance)
    }

    @Test
    fun theFirstScreenStartedStartsTheNoticePollingAndTheLastStoppedStopsItAndWritesTheTrackingLog() {
        // Reads the private static scheduler field by reflection; stop() first clears any polling
        // left over from earlier tests.
        val polling = NoticeNumberManager::class.java.getDeclaredField("scheduler").apply { isAccessible = true }
        NoticeNumberManager.stop()
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertNotNull(polling.get(null))
        // The event is logged before the last activity stops, so the tracking log written at that
        // stop includes it.
        ActionTracker.onEvent("app_boot_test", "stop")
        first.pause().stop()
        assertNotNull(polling.get(null))
        second.pause().stop()
        assertNull(polling.get(null))
        assertTrue(File(Storage.getDirectory(25), "track.log").readText().contains("event,app_boot_test,stop"))
    }
}
