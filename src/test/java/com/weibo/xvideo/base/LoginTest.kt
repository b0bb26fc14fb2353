/*
 * Drives login under Robolectric. A LoginFactor on a test activity shows a dialog, and its login
 * button starts the sign-in app's SSO activity; the test answers that activity with a result
 * intent. A token result goes through the API that XbaseTestKit points at, after which
 * LoginManager holds the user, token and session and posts login and logout events. An error
 * result leads to one more SSO attempt before the failure callback runs.
 */
package com.weibo.xvideo.base

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import com.weibo.cd.base.action.FactorCallback
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.xvideo.base.XbaseTestKit.TestActivity
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.module.login.LoginEvent
import com.weibo.xvideo.base.module.login.LoginFactor
import com.weibo.xvideo.base.module.login.LoginManager
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Collects each LoginEvent's action in the order EventBus delivers them.
     */
    class Events {
        val actions = mutableListOf<String>()

        @Subscribe
        fun onEvent(event: LoginEvent) {
            actions += event.action
        }
    }

    /**
     * Registers the SSO activity with the shadow package manager, so the login code finds the
     * sign-in app present.
     */
    private fun weiboInstalled() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .addActivityIfNotPresent(ComponentName("com.sina.weibo", "com.sina.weibo.SSOActivity"))
    }

    /**
     * Success adds "ok" and the failure lambda adds "failed" to result. The click relies on
     * doAction having shown its dialog by the time it returns.
     */
    private fun startLogin(activity: TestActivity, result: MutableList<String>) {
        LoginFactor(activity) { result += "failed" }.doAction(object : FactorCallback {
            override fun onSuccess() {
                result += "ok"
            }

            override fun onInterrupt() {}
        })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.login).performClick()
    }

    @Test
    fun signInThroughWeiboAndTheApiThenOut() {
        XbaseTestKit.pointAtApi()
        // Logging out first clears any session left from earlier, so login starts from signed out.
        LoginManager.logout()
        weiboInstalled()
        val events = Events().also { EventBusUtils.register(it) }
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val result = mutableListOf<String>()
        startLogin(activity, result)

        val sso = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.sina.weibo.SSOActivity", sso.intent.component!!.className)
        // Answers the SSO request with a token, uid and expiry, in string extras.
        shadowOf(activity).receiveResult(sso.intent, Activity.RESULT_OK,
                Intent().putExtra("access_token", "weibo-token").putExtra("uid", "7001").putExtra("expires_in", "3600"))
        // The result arrives asynchronously, so the test waits until a callback has written one.
        idleUntil { result.isNotEmpty() }

        assertEquals(listOf("ok"), result)
        assertTrue(LoginManager.isLoggedIn)
        assertEquals("user7001", LoginManager.user!!.name)
        assertEquals("weibo-token", LoginManager.accessToken)
        assertTrue(LoginManager.sessionId!!.isNotEmpty())

        LoginManager.logout()
        assertFalse(LoginManager.isLoggedIn)
        // The opening logout happened before Events was registered, so only this login and logout
        // are counted.
        assertEquals(listOf("action_login", "action_logout"), events.actions)
        EventBusUtils.unregister(events)
    }

    @Test
    fun aFailedSignInIsTriedOnceMoreThenReported() {
        XbaseTestKit.pointAtApi()
        LoginManager.logout()
        weiboInstalled()
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val result = mutableListOf<String>()
        startLogin(activity, result)
        val error = Intent().putExtra("error", "denied").putExtra("error_description", "Weibo refused")

        val first = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(first.intent, Activity.RESULT_OK, error)
        // the retry opens the Weibo app again
        val retry = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.sina.weibo.SSOActivity", retry.intent.component!!.className)
        // No callback has run after the first error, because the retry is still pending.
        assertTrue(result.isEmpty())
        shadowOf(activity).receiveResult(retry.intent, Activity.RESULT_OK, error)
        idleUntil { result.isNotEmpty() }
        // After the second error, the failure lambda runs exactly once.
        assertEquals(listOf("failed"), result)
        assertFalse(LoginManager.isLoggedIn)
    }
}
