/*
 * Sends one action report through ActionReporter and reads the request the API stored. The report
 * is found by the count taken before sending, so reports already in the store do not matter. The
 * form fields bhv, item and user each hold a JSON object, checked field by field.
 */
package com.weibo.xvideo.base

import com.google.gson.JsonParser
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.manager.action.ActionParam
import com.weibo.xvideo.base.manager.action.ActionReporter
import com.weibo.xvideo.base.manager.action.ItemInfo
import com.weibo.xvideo.base.module.login.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportTest {

    @Test
    fun anActionReportReachesTheApi() {
        XbaseTestKit.signIn("9101")
        val before = XbaseTestKit.api.store.reports.size
        var done = false
        ActionReporter.report(ActionParam().apply { type = "like"; param = "+" }, ItemInfo().apply { id = "42"; source = "feed" }, { done = true })
        idleUntil { done }

        val sent = XbaseTestKit.api.store.reports[before]
        // Each report value is a JSON string, and this parses the one under key into an object.
        val parse = { key: String -> JsonParser().parse(sent[key]).asJsonObject }
        assertEquals("like", parse("bhv")["type"].asString)
        assertEquals("+", parse("bhv")["param"].asString)
        assertEquals("42", parse("item")["id"].asString)
        assertEquals("feed", parse("item")["source"].asString)
        assertEquals(LoginManager.uid, parse("user")["uid"].asString)
    }
}
