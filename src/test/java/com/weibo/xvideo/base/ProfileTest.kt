/*
 * Checks that NoticeNumberManager loads the signed-in user's profile from the API and spreads it
 * out. The fan count goes into the posted NoticeNumber and the manager, the name into
 * LoginManager, and the phone-binding and push settings into preferences. The setup has two other
 * users follow this one, then logs this user in again so the calls use its session.
 */
package com.weibo.xvideo.base

import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.base.XbaseTestKit.call
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.data.entity.NoticeNumber
import com.weibo.xvideo.base.manager.NoticeNumberManager
import com.weibo.xvideo.base.module.login.LoginManager
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    class Events {
        var notice: NoticeNumber? = null

        @Subscribe
        fun onEvent(event: NoticeNumber) {
            notice = event
        }
    }

    @Test
    fun noticeNumbersAndSettingsComeFromTheProfile() {
        XbaseTestKit.signIn("8001")
        val me = LoginManager.uid
        // two other users follow this one; then this device's session is the last again
        for (other in listOf("8002", "8003")) {
            // Each login under another cuid returns a session, which is then used to follow this
            // user as that other user.
            val session = call("user/login?access_token=t&cuid=$other").getAsJsonObject("data").get("session_id").asString
            call("friendship/create?ouid=$me&session_id=$session")
        }
        // Logging in again with mobile_binding=0 and a name sets the profile fields checked below.
        call("user/login?access_token=token8001&cuid=8001&mobile_binding=0&name=Ann")
        val events = Events().also { EventBusUtils.register(it) }

        NoticeNumberManager.reset()
        NoticeNumberManager.doAction()
        idleUntil { events.notice != null }

        // Two follows give two fans.
        assertEquals(2, events.notice!!.fansNum)
        assertEquals(2, NoticeNumberManager.noticeNumber.fansNum)
        assertEquals("Ann", LoginManager.user!!.name)
        assertFalse(PreferenceUtil.getBoolean("key_bind_phone", true))
        assertFalse(LoginManager.isPhoneBound)
        assertTrue(PreferenceUtil.getBoolean(me + "_setting_push_comment"))
        EventBusUtils.unregister(events)
    }
}
