package com.weibo.xvideo.content

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.weibo.xvideo.base.XbaseTestKit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * What the content tests share: statuses published to the API stand-in through its own API, as
 * another device would, and the launch of the app through its launcher.
 */
object ContentTestKit {

    /** The stand-in seeded and called; the tests' shared one unless set (Start runs its own). */
    var apiUrl: String? = null

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun api(path: String, body: ByteArray? = null): JsonObject {
        val c = URL((apiUrl ?: XbaseTestKit.api.url()) + "v1/" + path).openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(body) }
        }
        return JsonParser().parse(c.inputStream.reader().readText()).asJsonObject
    }

    private fun upload(session: String, type: String, name: String, bytes: ByteArray): String {
        val check = md5(bytes)
        val token = api("story/fileinit?type=$type&name=$name&check=$check&length=${bytes.size}&session_id=$session")
                .getAsJsonObject("data").get("fileToken").asString
        return api("multimedia/upload.json?filetoken=$token&sectioncheck=$check&startloc=0&chunkcount=1", bytes).get("fid").asString
    }

    /** Signs in the Weibo user [cuid] on the stand-in; returns the session and the user's id. */
    fun login(cuid: String, name: String): Pair<String, String> {
        val data = api("user/login?access_token=t$cuid&cuid=$cuid&name=${enc(name)}").getAsJsonObject("data")
        return data.get("session_id").asString to data.getAsJsonObject("user").get("id").asString
    }

    /**
     * Publishes a status of the Weibo user [cuid] with a cover; returns its lid. The stand-in
     * takes a request without a session as the last login's, so seed before the app signs in.
     */
    fun publish(cuid: String, name: String, text: String): Long {
        val session = login(cuid, name).first
        val video = upload(session, "video", "v.mp4", text.toByteArray() + ByteArray(64))
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val cover = upload(session, "image", "c.png", png)
        return api("story/publish?type=video&fid=$video&share_content=${enc(text)}&extprops=${enc("{\"video_cover\":\"$cover\"}")}&session_id=$session")
                .getAsJsonObject("data").getAsJsonObject("status").get("lid").asLong
    }

    /** A call to the stand-in as the last signed-in user (the app's session). */
    fun call(path: String): JsonObject = api(path)

    /**
     * Opens the manifest's launcher, as the home screen does, and the screen it starts; returns
     * that screen (the main screen).
     */
    fun launch(): ActivityController<out Activity> {
        if (apiUrl == null) XbaseTestKit.pointAtApi()
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, launcher.setClassName(app, info.name)).setup()
        return next(splash.get())
    }

    private val opened = ArrayList<ActivityController<out Activity>>()

    /** Builds the Activity that [from] started last. */
    fun next(from: Activity): ActivityController<out Activity> {
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        opened += controller
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /**
     * Closes the screens opened, newest first, so none of them stays subscribed to the event bus
     * or keeps polling for the next test of this JVM.
     */
    fun closeAll() {
        opened.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        opened.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
