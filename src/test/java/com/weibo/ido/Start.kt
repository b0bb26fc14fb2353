package com.weibo.ido

import android.view.View
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.weibo.cd.base.util.PreferenceUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import com.weibo.xvideo.content.ContentTestKit
import com.weibo.xvideo.content.R
import stubs.api.ApiServer
import java.io.File

/**
 * The program's start on its host here (README): boots the Application through the manifest, starts
 * the local API stand-in (stubs/api) on 127.0.0.1 and points the app's `key_host` at it, publishes two
 * videos there, opens the launcher Activity that the manifest names and the main screen it leads to
 * (the home feed), and saves the window as target/start.png.
 * Not part of the test suite; run it with `mvn -B test -Dtest=Start` (`-Dapi.port=N` picks the
 * server's port, `-Dapi.files=DIR` its files folder, default target/api-files).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("started ${app.javaClass.name}")
        // mkdirs' result is ignored, so a folder that already exists is simply reused.
        val files = File(System.getProperty("api.files", "target/api-files")).apply { mkdirs() }
        // Integer.getInteger returns 0 when -Dapi.port is unset or not a number; api.url() is then
        // the only place the port in use can be read.
        val api = ApiServer.start(Integer.getInteger("api.port", 0), files)
        // ApiHelper reads its base URL from the "key_host" preference outside release builds.
        PreferenceUtil.putString("key_host", api.url())
        println("API stand-in at ${api.url()} (key_host), files from ${files.absolutePath}")
        // Something for the home feed: two videos of two users, published through the stand-in's API.
        ContentTestKit.apiUrl = api.url()
        ContentTestKit.publish("1001", "Ann", "By the sea #summer#")
        ContentTestKit.publish("1002", "Bob", "Morning run")
        // The launcher (SplashActivity) opens the main screen, which shows the home feed.
        val activity = ContentTestKit.launch().get()
        val deadline = System.currentTimeMillis() + 10000
        // The feed fills in over several looper turns. The main looper is idled for up to 10000 ms
        // until an author name appears, and the window is saved whether or not one did.
        while (activity.window.decorView.findViewById<View>(R.id.author_name) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, which the window has if it was never laid
        // out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("opened ${activity.javaClass.name}, window saved to ${file.absolutePath}")
    }
}
