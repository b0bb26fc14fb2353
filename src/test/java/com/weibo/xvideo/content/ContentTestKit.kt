package com.weibo.xvideo.content

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.content.manager.video.VideoSourceManager
import com.weibo.xvideo.content.module.main.HomeFragment
import com.weibo.xvideo.content.module.main.MainFragment
import com.weibo.xvideo.content.module.video.VideoDetailFragment
import com.weibo.xvideo.content.module.video.VideoListFragment
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Duration

/**
 * What the content tests share: statuses published to the API stand-in through its own API, as
 * another device would, and the launch of the app through its launcher.
 */
object ContentTestKit {

    /** The stand-in seeded and called; the tests' shared one unless set (Start runs its own). */
    var apiUrl: String? = null

    /**
     * Lowercase hex, two digits a byte, so the 16-byte digest gives 32 characters.
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun api(path: String, body: ByteArray? = null): JsonObject {
        // "v1/" is appended directly, so the base URL must end with "/".
        val c = URL((apiUrl ?: XbaseTestKit.api.url()) + "v1/" + path).openConnection() as HttpURLConnection
        // A body makes the call a POST; without one it is a GET.
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(body) }
        }
        // HttpURLConnection throws on an error status here, so a failed call fails the test.
        return JsonParser().parse(c.inputStream.reader().readText()).asJsonObject
    }

    private fun upload(session: String, type: String, name: String, bytes: ByteArray): String {
        val check = md5(bytes)
        // fileinit gets the same digest and length that the upload then sends.
        val token = api("story/fileinit?type=$type&name=$name&check=$check&length=${bytes.size}&session_id=$session")
                .getAsJsonObject("data").get("fileToken").asString
        // The whole file goes as one chunk from offset 0.
        return api("multimedia/upload.json?filetoken=$token&sectioncheck=$check&startloc=0&chunkcount=1", bytes).get("fid").asString
    }

    /** Signs in the Weibo user [cuid] on the stand-in; returns the session and the user's id. */
    fun login(cuid: String, name: String): Pair<String, String> {
        // The access token is "t" plus the cuid.
        val data = api("user/login?access_token=t$cuid&cuid=$cuid&name=${enc(name)}").getAsJsonObject("data")
        return data.get("session_id").asString to data.getAsJsonObject("user").get("id").asString
    }

    /**
     * Publishes a status of the Weibo user [cuid] with a cover; returns its lid. The stand-in
     * takes a request without a session as the last login's, so seed before the app signs in.
     * [extra] is more of the query (`&challenge=...`, `&music_id=...`); a video of [ms] > 0 starts
     * with an MP4 moov box whose mvhd gives that length.
     */
    fun publish(cuid: String, name: String, text: String, videoBytes: Int = 64, extra: String = "", ms: Int = 0): Long {
        val session = login(cuid, name).first
        // A 36-byte moov box: its 8-byte header, then a 28-byte mvhd with zero version/flags and
        // times, timescale 1000 and duration ms. With ms = 15000 that is 15 s.
        val moov = if (ms > 0) ByteBuffer.allocate(36).putInt(36).put("moov".toByteArray()).putInt(28).put("mvhd".toByteArray())
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(ms).array() else ByteArray(0)
        // The text is part of the bytes, so videos of different texts get different digests.
        val video = upload(session, "video", "v.mp4", moov + text.toByteArray() + ByteArray(videoBytes))
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val cover = upload(session, "image", "c.png", png)
        // extprops is URL-encoded JSON holding the cover's fid. [extra] is appended as is and must
        // already be encoded.
        return api("story/publish?type=video&fid=$video&share_content=${enc(text)}&extprops=${enc("{\"video_cover\":\"$cover\"}")}&session_id=$session$extra")
                .getAsJsonObject("data").getAsJsonObject("status").get("lid").asLong
    }

    /** A call to the stand-in as the user of [session]. */
    fun call(path: String, session: String): JsonObject = api("$path&session_id=$session")

    /** A call to the stand-in as the last signed-in user (the app's session). */
    fun call(path: String): JsonObject = api(path)

    /**
     * Opens the manifest's launcher, as the home screen does, and the screen it starts; returns
     * that screen (the main screen).
     */
    fun launch(): ActivityController<out Activity> {
        // A test that set its own apiUrl keeps it. Otherwise the shared API is used.
        if (apiUrl == null) XbaseTestKit.pointAtApi()
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The package's first launcher Activity; first() throws if the manifest has none.
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, launcher.setClassName(app, info.name)).setup()
        // the route's interceptors run on ARouter's pool, then the start is posted to the main thread
        waitFor { shadowOf(splash.get()).peekNextStartedActivity() != null }
        // the launcher has finished: it stops once the main screen is up, as Android stops it
        return next(splash.get()).also { splash.pause().stop().destroy() }
    }

    /** Runs the main looper, its clock moving on (animations, delays), until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        // A 10 s wall-clock limit. Each pass moves the looper clock 50 ms and sleeps 5 ms so
        // background threads can progress. The assertTrue after the loop fails the test on
        // timeout.
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    /** The root views of the windows shown (the Activity's, dialogs', popups'), newest last. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        // WindowManagerGlobal is not public API, so its views are read by reflection. Only shown
        // ones are kept.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return views.filter { it.isShown }
    }

    /** The view [id] of the newest window that has it. */
    fun <T : View> find(id: Int): T = windows().reversed().mapNotNull { it.findViewById<T>(id) }.first()

    /** Taps the view of the newest window that shows [text] (a dialog's button, a share item). */
    fun clickText(text: String) {
        fun search(v: View): View? = when {
            v is android.widget.TextView && v.text.toString() == text && v.isShown -> v
            v is android.view.ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { search(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        waitFor { windows().any { search(it) != null } }
        val view = windows().reversed().mapNotNull { search(it) }.first()
        // a share item takes the tap on its row
        var target: View = view
        // Walks up to the nearest ancestor with a click listener, stopping at the root.
        while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
        target.performClick()
    }

    /** The feed shown on the home tab of [main]. */
    fun feed(main: Activity): VideoListFragment {
        val home = (main as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        val tab = home.childFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        // single() throws unless exactly one VideoListFragment is visible.
        return tab.childFragmentManager.fragments.filterIsInstance<VideoListFragment>().single { it.isVisible }
    }

    /** The video page the feed of [main] is on, once it shows [lid]. */
    fun page(main: Activity, lid: Long): VideoDetailFragment {
        var page: VideoDetailFragment? = null
        waitFor {
            page = feed(main).childFragmentManager.fragments.filterIsInstance<VideoDetailFragment>()
                    .firstOrNull { it.userVisibleHint && it.status.lid == lid && it.view != null }
            page != null
        }
        return page!!
    }

    /**
     * Controllers built by next(), kept for closeAll().
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    /** Builds the Activity that [from] started last. */
    fun next(from: Activity): ActivityController<out Activity> {
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        opened += controller
        // Idling runs the work that the started screen posts while setting up.
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /**
     * Closes the screens opened, newest first, so none of them stays subscribed to the event bus
     * or keeps polling for the next test of this JVM, and ends what the app's process would.
     */
    fun closeAll() {
        // Screens the test already destroyed are skipped rather than driven through their
        // lifecycle again.
        opened.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        opened.clear()
        shadowOf(Looper.getMainLooper()).idle()
        // the feeds' sources and the statuses the recommend feed keeps in memory live as long as
        // the process
        VideoSourceManager.clearAll()
        CacheManager.getInstance().put("key_cache", null)
    }
}
