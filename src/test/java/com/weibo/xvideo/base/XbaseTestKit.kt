/*
 * Holds the helpers the xvideo.base tests share: a lazily started ApiServer over a temporary files
 * folder, a way to point the app's host preference at it, plain JSON GETs to it, a main-looper
 * wait loop, and sign-in through the app's token login. signIn calls pointAtApi first so the login
 * request goes to this server.
 */
package com.weibo.xvideo.base

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.base.manager.loginByToken
import com.weibo.xvideo.base.module.login.LoginInfo
import com.weibo.xvideo.base.module.login.LoginManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiServer
import java.io.File
import java.net.URL
import java.nio.file.Files

/**
 * One API stand-in for all the tests of this JVM (the app's Retrofit clients keep the first base
 * URL they are built with), and the helpers the xvideo.base tests share.
 */
object XbaseTestKit {
    /** The stand-in's files folder. */
    val files: File by lazy { Files.createTempDirectory("api-files").toFile() }
    /**
     * The server starts only on first use, so tests that never touch the API start none.
     */
    val api: ApiServer by lazy { ApiServer.start(0, files) }

    /** Points the app's key_host preference at the stand-in, as Start does. */
    fun pointAtApi() {
        PreferenceUtil.putString("key_host", api.url())
    }

    /** A request to the stand-in as another device would send it. */
    fun call(path: String): JsonObject =
            JsonParser().parse(URL(api.url() + "v1/" + path).readText()).asJsonObject

    /**
     * Runs the main looper and sleeps 5 ms per round until done holds or 30 s have passed. The
     * final assertion makes a timeout fail the test instead of returning quietly.
     */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    /** Signs in through the API with a Weibo token, as the login presenter does. */
    fun signIn(weiboUid: String) {
        pointAtApi()
        // Logging out first makes every signIn begin with no user, whoever signed in before.
        LoginManager.logout()
        loginByToken("token$weiboUid", weiboUid, {}, {
            // Puts a token built from the uid on the returned login info before LoginManager.login
            // stores it.
            it.token = LoginInfo.AccessToken(weiboUid, "token$weiboUid", "", 0)
            LoginManager.login(it)
        }, {})
        // The login answer arrives asynchronously, so this waits until LoginManager reports a
        // user.
        idleUntil { LoginManager.isLoggedIn }
    }

    class TestActivity : BaseActivity()
}
