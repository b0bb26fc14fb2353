/*
 * Makes the share target app look installed to the shadow package manager, shares a video through
 * ShareDispatcher.qqAction, and answers the started activity with a success result. With the app
 * registered, the share item list is expected to have types 1000, 1003 and 1004. The request is
 * checked for its request code and extras, and after the main looper runs, the toast text is
 * compared with the app's success string.
 */
package com.weibo.xvideo.base

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.widget.TextView
import com.weibo.xvideo.base.module.share.ShareDispatcher
import com.weibo.xvideo.base.module.share.ShareModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareTest {

    @Test
    fun shareAVideoToQq() {
        val app = RuntimeEnvironment.getApplication()
        val qq = ComponentName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity")
        // The package, its activity and a VIEW filter for the mqqapi scheme are all registered, so
        // an intent with that scheme resolves to the activity.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = qq.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(qq)
        shadowOf(app.packageManager).addIntentFilterForActivity(qq, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("mqqapi") })
        assertEquals(listOf(1000, 1003, 1004), ShareDispatcher.shareItems.map { it.type })

        val activity = Robolectric.buildActivity(XbaseTestKit.TestActivity::class.java).setup().get()
        ShareDispatcher.qqAction(activity, ShareModel("A video", "by Ann", "http://127.0.0.1/v/1", "http://127.0.0.1/v/1.jpg"))
        val share = shadowOf(activity).nextStartedActivityForResult
        assertEquals(10103, share.requestCode)
        assertEquals("http://127.0.0.1/v/1", share.intent.getStringExtra("targetUrl"))
        assertEquals("A video", share.intent.getStringExtra("title"))

        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, Intent().putExtra("key_error_code", 0))
        // Runs pending main-thread work before the toast is read.
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.share_success), ShadowToast.getLatestToast().view!!.findViewById<TextView>(com.weibo.cd.base.R.id.toast_text).text.toString())
    }
}
