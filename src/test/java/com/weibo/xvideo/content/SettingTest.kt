/*
 * Drives the settings screen the way the ME tab's menu opens it: openSettings signs a user in,
 * launches the main screen, taps the ME tab, waits for MeFragment's view and clicks its toolbar
 * menu. The tests then check the blacklist screen against the API's blacklist, the push switches
 * and feedback against the API store, and the cache size and clearing against a file written to
 * the cache folder. They also cover the update flow, fed by an APK placed in the files folder, and
 * the notification prompt on a second start. The APK is written per test and deleted in close,
 * along with the shared kit's teardown.
 */
package com.weibo.xvideo.content

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.content.ContentTestKit.call
import com.weibo.xvideo.content.ContentTestKit.clickText
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.module.main.MainFragment
import com.weibo.xvideo.content.module.setting.BlacklistActivity
import com.weibo.xvideo.content.module.setting.SettingActivity
import com.weibo.xvideo.content.module.user.MeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Paths

/** The settings, as the ME page's menu opens them, and the topic picker, as the edit screen opens it. */
@RunWith(RobolectricTestRunner::class)
class SettingTest {

    /**
     * A getter, so each use reads the application Robolectric set up for the running test rather
     * than one kept from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val apk = File(XbaseTestKit.files, "apk/ido-v9.9.9.apk")

    @After
    fun close() {
        ContentTestKit.closeAll()
        // Deleted after every test, so a package written by one test doesn't leave an update
        // waiting for the next.
        apk.delete()
    }

    private fun string(id: Int) = app.getString(id)

    /** Signs in [cuid], opens the ME tab and its menu: the settings screen. */
    private fun openSettings(cuid: String): Activity {
        XbaseTestKit.signIn(cuid)
        val main = ContentTestKit.launch().get()
        // The ME tab is reached by clicking the tab widget's child at MainFragment.INDEX_ME, as a
        // tap would.
        main.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.tabs).getChildAt(MainFragment.INDEX_ME).performClick()
        val mainFragment = (main as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        var me: MeFragment? = null
        // Assigns inside the wait: the first MeFragment whose view already exists is kept for the
        // menu click below.
        waitFor { me = mainFragment.childFragmentManager.fragments.filterIsInstance<MeFragment>().firstOrNull { it.view != null }; me != null }
        me!!.view!!.findViewById<View>(R.id.toolbar_menu).performClick()
        // next(main) gives the screen the main activity started; anything but SettingActivity
        // fails here.
        return ContentTestKit.next(main).get().also { assertTrue(it is SettingActivity) }
    }

    @Test
    fun blacklistListsTheBlockedUserAndUnblocks() {
        ContentTestKit.publish("8401", "Cy8401", "by Cy")
        // Logging in with cuid 8401, which has just published, gives that user's id, the one to
        // block.
        val other = ContentTestKit.login("8401", "Cy8401").second
        val settings = openSettings("8402")
        // Blocks through the API while settings is open, so the blacklist screen opened next has
        // one entry to load.
        call("blacklist/create?ouid=$other")
        settings.findViewById<View>(R.id.black_list).performClick()
        val black = ContentTestKit.next(settings).get()
        assertTrue(black is BlacklistActivity)
        // The list has no id of its own here: it is taken as the first child of the content view.
        val list = black.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as BaseRecyclerCommonAdapter<User>
        // Waits for both the data and a bound first row, since the row's views are read next.
        waitFor { adapter.dataSize == 1 && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(other, adapter.getItem(0).id)
        // the button's word says what a tap does
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(string(R.string.cancel_black), row.findViewById<TextView>(R.id.black_text).text.toString())
        row.findViewById<View>(R.id.black_button).performClick()
        // The unblock must reach the server: its blacklist is polled until empty, then the row's
        // text must turn back to the block word.
        waitFor { call("blacklist/list?cursor=-1&count=20").getAsJsonObject("data").getAsJsonArray("users").size() == 0 }
        waitFor { row.findViewById<TextView>(R.id.black_text).text.toString() == string(R.string.black) }
    }

    @Test
    fun pushSwitchesFeedbackAndCache() {
        // 2048 zero bytes, written before the screen opens, so the size it shows has something to
        // count.
        val cached = File(app.cacheDir, "c.bin").apply { writeBytes(ByteArray(2048)) }
        val settings = openSettings("8403")
        // push: likes off
        settings.findViewById<CheckBox>(R.id.push_like).performClick()
        // The like switch maps to re_praise in the profile's setting_push; the next line checks
        // that re_comment stayed on.
        waitFor { !call("user/profile?").getAsJsonObject("data").getAsJsonObject("setting_push").get("re_praise").asBoolean }
        assertTrue(call("user/profile?").getAsJsonObject("data").getAsJsonObject("setting_push").get("re_comment").asBoolean)

        // feedback
        settings.findViewById<EditText>(R.id.feedback_input).setText("too loud")
        settings.findViewById<View>(R.id.feedback_send).performClick()
        val feedbacks = XbaseTestKit.api.store.feedbacks
        // Read under the store's lock, the one ApiServer takes when it adds a feedback from its
        // own threads; the model field must be this build's Build.MODEL.
        waitFor { synchronized(XbaseTestKit.api.store) { feedbacks.any { it["content"] == "too loud" && it["model"] == android.os.Build.MODEL } } }

        // cache: a 2 KB file in the cache folder is counted, then cleared
        val size = settings.findViewById<TextView>(R.id.cache_size)
        // Any text but empty or "0K" means the 2 KB file was counted.
        waitFor { size.text.isNotEmpty() && size.text != "0K" }
        settings.findViewById<View>(R.id.clear_cache).performClick()
        waitFor { size.text == "0K" }
        assertFalse(cached.exists())
    }

    /**
     * The app's [Storage] keeps the external storage folder it found first in this process, as on
     * a device where it never changes; Robolectric gives each test another one, so this one is put
     * back for the installer's file provider.
     */
    private fun keepExternalStorage() {
        // Reads the private static field by reflection; it must already hold a path, as a null
        // fails the cast to String.
        val root = Storage::class.java.getDeclaredField("externalRootDir").apply { isAccessible = true }.get(null) as String
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(root))
    }

    /**
     * The text of notification id as the shadow manager holds it, or null when no such
     * notification was posted.
     */
    private fun notificationText(id: Int) = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun updateCheckDownloadsFromTheApiHostAndInstalls() {
        keepExternalStorage()
        apk.parentFile!!.mkdirs()
        // 4096 bytes counting 0 to 255 over and over (index 256 is 0 again), so the copy check
        // below catches shifted or missing parts.
        apk.writeBytes(ByteArray(4096) { it.toByte() })
        val settings = openSettings("8404")
        settings.findViewById<View>(R.id.check_update).performClick()
        clickText(string(R.string.update_now))
        // the installer is started from the application, after the screens started before
        var install: Intent? = null
        // Other screens were started before the installer, so started activities are taken off the
        // queue until an ACTION_VIEW one shows up; waitFor repeats this until it does.
        waitFor {
            while (install?.action != Intent.ACTION_VIEW && shadowOf(app).peekNextStartedActivity() != null) install = shadowOf(app).nextStartedActivity
            install?.action == Intent.ACTION_VIEW
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The installer gets a content URI from the app's file provider, named by this authority.
        assertEquals("com.weibo.ido.provider", install!!.data!!.authority)
        assertEquals("ido-v9.9.9.apk", install!!.data!!.lastPathSegment)
        // The downloaded copy in Storage's directory must match the package on disk byte for byte.
        assertTrue(File(Storage.getDirectory(24), "ido-v9.9.9.apk").readBytes().contentEquals(apk.readBytes()))
    }

    @Test
    fun aFailedDownloadSaysSoAndInstallsNothing() {
        apk.parentFile!!.mkdirs()
        // The package exists while the update check lists it, so the dialog offers an update.
        apk.writeBytes(ByteArray(64))
        val settings = openSettings("8405")
        settings.findViewById<View>(R.id.check_update).performClick()
        // the package is gone by the time it is fetched
        waitFor { ContentTestKit.windows().any { w -> w.findViewById<TextView>(com.weibo.cd.base.R.id.dialog_right_button)?.text == string(R.string.update_now) } }
        // Removed after the dialog shows and before the tap, so the download asks for a file
        // ApiServer no longer has and gets a 404.
        apk.delete()
        clickText(string(R.string.update_now))
        // The failure is reported as the text of notification 1001.
        waitFor { notificationText(1001) == string(R.string.download_failed) }
        // Every started activity left in the queue is checked: none may be the installer's
        // ACTION_VIEW.
        while (shadowOf(app).peekNextStartedActivity() != null) assertTrue(shadowOf(app).nextStartedActivity.action != Intent.ACTION_VIEW)
    }

    /**
     * True when v is, or holds below it, a shown TextView with exactly this text; isShown is
     * checked at each level of the recursion.
     */
    private fun shows(v: View, text: String): Boolean = v.isShown && (v is TextView && v.text.toString() == text
            || v is android.view.ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) })

    @Test
    fun withNotificationsOffTheSecondStartAsksToOpenTheAppsSettings() {
        // Notifications stay off for the whole test, before either start.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        XbaseTestKit.signIn("8406")
        ContentTestKit.launch()
        // Runs everything posted on the main looper, so a prompt raised late after the first start
        // would be in a window by now.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The first start must not ask.
        assertFalse(ContentTestKit.windows().any { shows(it, string(R.string.go_open)) })
        val main = ContentTestKit.launch().get()
        clickText(string(R.string.go_open))
        // The go-open button starts the system screen with this app's details, named by its
        // package URI.
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.action)
        assertEquals("package:com.weibo.ido", open.dataString)
    }
}
