/*
 * Tests how PushHelper connects the push SDKs to the app. setUp points the app at the API server,
 * starts a Gateway, copies its host, port and register URL into ServerConfig, clears the recorded
 * push clients and starts LostRoutes recording, and tearDown destroys any started service and
 * closes the gateway. startPush resets the SDK singletons, runs PushHelper.init and builds the
 * service that init asked to start. The tests cover client registration with its uid and version
 * tags, pushes turned into notifications, taps routed through LostRoutes with the main screen
 * first, and the other receivers' messages, registrations and taps.
 */
package com.weibo.xvideo.base.module.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import com.huawei.hms.support.api.push.PushReceiver
import com.sina.push.PushServiceTest
import com.sina.push.datacenter.PushConfig
import com.sina.push.service.SinaPushService
import com.sina.push.utils.ServerConfig
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.module.push.emui.EmuiPushReceiver
import com.weibo.xvideo.base.module.push.payload.PushMessage
import com.weibo.xvideo.base.module.push.payload.PushToken
import com.weibo.xvideo.base.module.push.sina.SinaPushReceiver
import com.weibo.xvideo.router.LostRoutes
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.gateway.Gateway
import java.net.URLEncoder

/**
 * The push glue as the Application starts it: the push service against the gateway stand-in,
 * the app's push client id and tags against the API stand-in, notifications and their links.
 */
@RunWith(RobolectricTestRunner::class)
class PushGlueTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The API server's threads write this store too, so every read here locks on it.
     */
    private val store = XbaseTestKit.api.store
    private lateinit var gateway: Gateway
    /**
     * Stays null unless startPush ran, so tearDown destroys a service only in the tests that
     * started one.
     */
    private var service: ServiceController<SinaPushService>? = null

    @Before
    fun setUp() {
        XbaseTestKit.pointAtApi()
        // Each test gets a new gateway, and its port and register URL go into ServerConfig below.
        gateway = Gateway(0, 0, 60)
        ServerConfig.serverHost = "127.0.0.1"
        ServerConfig.serverPort = gateway.port
        ServerConfig.registerUrl = gateway.registerUrl()
        PushConfig.connected = true
        // With the map cleared under the lock, the first key later read is this test's own client.
        synchronized(store) { store.pushClients.clear() }
        // Starts recording route requests, which paths() lists after a tap.
        LostRoutes.record()
    }

    @After
    fun tearDown() {
        service?.destroy()
        gateway.close()
    }

    /** Starts push as the Application does (on a fresh SDK, as a new process has) and runs its service. */
    private fun startPush() {
        // Resetting first lets init run against a fresh SDK every time, as in a new process.
        PushServiceTest.resetSingletons()
        PushHelper.sInstance.init(app)
        // Takes the service intent that init started from the shadow application, then creates the
        // service and delivers one start command.
        service = Robolectric.buildService(SinaPushService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Returns a deep copy made under the lock, so assertions read a snapshot while the server may
     * still change the entry.
     */
    private fun tags(gdid: String): JsonObject? = synchronized(store) { store.pushClients[gdid]?.deepCopy() }

    /**
     * Only notifications with a title count, so any notification without EXTRA_TITLE is ignored.
     */
    private fun shown(): List<Notification> =
            shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
                    .filter { it.extras.getCharSequence(Notification.EXTRA_TITLE) != null }

    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun startRegistersThePushClientAndItsTags() {
        // The receiver's callback is already PushHelper.sInstance before startPush runs.
        assertSame(PushHelper.sInstance, SinaPushReceiver.callback)
        startPush()
        // Waits for any client whose tags include version, the last tag these checks read.
        idleUntil { store.pushClients.keys.any { tags(it)?.has("version") == true } }
        val gdid = store.pushClients.keys.first()
        // The gateway's events are the failure message, so a wrong count shows what the gateway
        // saw. Exactly one register must arrive.
        assertEquals(gateway.events().toString(), 1, gateway.count("register app_id=1001 device_key=") )
        // The uid tag expected here is [0], the same value that logout sets in the next test.
        assertEquals("[0]", tags(gdid)!!["uid"].toString())
        assertEquals("[\"1.0.0\"]", tags(gdid)!!["version"].toString())
    }

    @Test
    fun loginAndLogoutReplaceTheUidTag() {
        // Calls onRegister directly with a fixed client id instead of running the push service.
        PushHelper.sInstance.onRegister(app, PushToken().apply { regId = "gdid-tags" })
        idleUntil { tags("gdid-tags")?.has("version") == true }
        XbaseTestKit.signIn("9301")
        // After signIn the uid tag holds the signed-in uid, and after logout it goes back to [0].
        idleUntil { tags("gdid-tags")!!["uid"].toString() == "[\"${LoginManager.uid}\"]" }
        LoginManager.logout()
        idleUntil { tags("gdid-tags")!!["uid"].toString() == "[\"0\"]" }
    }

    @Test
    fun pushBecomesANotificationThatOpensItsLink() {
        startPush()
        // The push is sent only after the service has logged in at the gateway.
        idleUntil { gateway.count("login") == 1 }
        // The message's extra carries the title, text and link that the notification is expected
        // to show.
        gateway.push("{\"appid\":1001,\"msgid\":\"m1\",\"handle_by_app\":1,\"mps\":{\"uniqid\":\"g1\",\"type\":0,"
                + "\"title\":[\"t\"],\"data\":\"d\",\"desc\":\"\"},\"acts\":[],\"extra\":{\"title\":\"Hi\","
                + "\"content\":\"A new video\",\"xvideo\":{\"scheme\":\"xvideo://status?lid=77\"}}}", false)
        idleUntil { shown().any { title(it) == "Hi" } }
        val n = shown().first { title(it) == "Hi" }
        assertEquals("1000", n.channelId)
        assertEquals("A new video", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Sending the content intent acts as the tap on the notification.
        n.contentIntent.send()
        // no screen is open: the main screen first, then the link's (a push's status opens on the main screen)
        idleUntil { LostRoutes.paths().size == 2 }
        // The list is sorted because the two routes may be recorded in either order.
        assertEquals(listOf("/content/main", "/content/main key_lid=77 key_tab_index=0"), LostRoutes.paths().sorted())
    }

    @Test
    fun aMessageWithoutALinkPostsNothing() {
        // A message with a title but no link.
        PushHelper.sInstance.onMessageArrive(app, PushMessage().apply { title = "No link" })
        // Running the main looper first means anything posted for this message has happened before
        // the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(emptyList<Notification>(), shown())
    }

    @Test
    fun aTapOpensItsTargetAboveTheMainScreen() {
        // both routes pass ARouter's interceptors on its pool, yet each tap starts the main screen first
        for (scheme in listOf("xvideo://topic?tid=5", "xvideo://status?lid=7", "xvideo://profile?uid=8")) {
            // An explicit broadcast to PushClickReceiver with the scheme extra, as a notification
            // tap sends it.
            app.sendBroadcast(Intent(app, PushClickReceiver::class.java).setAction(PushClickReceiver.clickAction)
                    .putExtra(PushHelper.KEY_PUSH_SCHEME, scheme))
            // A new list per scheme keeps each tap's starts apart.
            val started = ArrayList<String>()
            // the shadow hands back the newest start first
            idleUntil { started += generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().map { it.component!!.className }; started.size == 2 }
            // After the reversal, started[0] is the first start, and the scheme is the failure
            // message so it names the tap that failed.
            assertEquals(scheme, "MainActivity", started[0].substringAfterLast('.'))
        }
    }

    @Test
    fun miuiMessagesAndRegistrationReachTheApp() {
        val json = "{\"title\":\"Mi\",\"content\":\"c\",\"xvideo\":{\"scheme\":\"xvideo://notice\"}}"
        // The JSON is URL-encoded into content, so the receiver must decode it before it can read
        // the title and link.
        val message = MiPushMessage().apply { passThrough = 1; content = URLEncoder.encode(json, "UTF-8") }
        app.sendBroadcast(Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.packageName)
                .putExtra(PushMessageReceiver.MESSAGE_TYPE, PushMessageReceiver.MESSAGE_TYPE_MESSAGE)
                .putExtra(PushMessageReceiver.KEY_MESSAGE, message))
        idleUntil { shown().any { title(it) == "Mi" } }
        // its tap opens the link marked as a push's
        assertEquals("xvideo://notice?push=1", shadowOf(shown().first { title(it) == "Mi" }.contentIntent)
                .savedIntent.getStringExtra(PushHelper.KEY_PUSH_SCHEME))

        // the MIUI registration id is bound to the push client id
        PushHelper.sInstance.onRegister(app, PushToken().apply { regId = "gdid-mi" })
        // A register command result whose argument, mi-reg, is the id expected to be bound below.
        val result = MiPushCommandMessage().apply { command = "register"; commandArguments = listOf("mi-reg") }
        app.sendBroadcast(Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.packageName)
                .putExtra(PushMessageReceiver.MESSAGE_TYPE, PushMessageReceiver.MESSAGE_TYPE_REG_RESULT)
                .putExtra(PushMessageReceiver.KEY_COMMAND, result))
        // Waits until the server records mi-reg for the client id gdid-mi.
        idleUntil { synchronized(store) { store.pushBindings["gdid-mi/105"] } == "mi-reg" }
    }

    @Test
    fun emuiTapOpensItsLinkAndIsSafeWithoutTheApp() {
        // pushMsg is a JSON array of two objects, and the second one carries the link.
        val tap = Intent(PushReceiver.ACTION_CLICK).setPackage(app.packageName).putExtra("pushNotifyId", 5)
                .putExtra("pushMsg", "[{\"title\":\"t\"},{\"xvideo\":{\"scheme\":\"xvideo://profile?uid=8\"}}]")
        app.sendBroadcast(tap)
        idleUntil { LostRoutes.paths().size == 2 }
        // The profile link with uid=8 becomes /content/user key_uid=8, and the main screen opens
        // as well.
        assertEquals(listOf("/content/main", "/content/user key_uid=8"), LostRoutes.paths().sorted())

        // a tap that comes before the app set its callback is dropped
        EmuiPushReceiver.callback = null
        // Clearing the recorded routes makes paths() show only what the second tap asks for.
        LostRoutes.asked.clear()
        app.sendBroadcast(tap)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), LostRoutes.paths())
        // Putting the callback back leaves the receiver as the other tests expect it.
        EmuiPushReceiver.callback = PushHelper.sInstance
    }
}
