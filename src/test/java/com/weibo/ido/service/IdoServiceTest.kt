/*
 * Checks IdoService's start command: it puts itself in the foreground and starts the push service
 * when that service is not running, and starts nothing when it is. setUp resets the push
 * singletons and Robolectric's record of started services. As a result, each test reads only the
 * services its own command started.
 */
package com.weibo.ido.service

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import com.sina.push.PushServiceTest
import com.sina.push.model.Command
import com.sina.push.service.SinaPushService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdoServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        PushServiceTest.resetSingletons()
        shadowOf(app).clearStartedServices()
    }

    @Test
    fun restartsPushWhenItsServiceIsNotRunning() {
        val service = Robolectric.buildService(IdoService::class.java).create().startCommand(0, 1).get()
        // in the foreground on the Application's channel
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("1000", shadowOf(service).lastForegroundNotification.channelId)
        assertNotNull(nm.getNotificationChannel("1000"))

        // The first recorded start must be the push service, carrying command 500 and the four
        // given parameters as its extras.
        val started = shadowOf(app).nextStartedService
        assertEquals(SinaPushService::class.java.name, started.component!!.className)
        assertEquals(500, started.getIntExtra(Command.KEY_COMMAND, 0))
        assertArrayEquals(arrayOf("1001", "1001", "100", "100"), started.getStringArrayExtra(Command.KEY_PARAMS))
    }

    @Test
    fun leavesARunningPushServiceAlone() {
        // A fake running-service entry for the push service, marked started, in the app's
        // ":remote" process; with it listed, the start command must not start another.
        val running = ActivityManager.RunningServiceInfo().apply {
            process = app.packageName + ":remote"
            service = ComponentName(app, SinaPushService::class.java)
            started = true
        }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        Robolectric.buildService(IdoService::class.java).create().startCommand(0, 1)
        assertNull(shadowOf(app).nextStartedService)
    }
}
