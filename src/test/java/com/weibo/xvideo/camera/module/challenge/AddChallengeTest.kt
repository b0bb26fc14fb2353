/*
 * Opens the challenge picker through its route and checks both ways it returns a challenge. A
 * typed title is trimmed and comes back with no id. A row of the hot list comes back with the
 * API's title and count. The hot list is seeded by publishing two posts whose extra carries a
 * challenge title. The picker reads that list from the API, and typing into the input highlights
 * the matching letters in the rows.
 */
package com.weibo.xvideo.camera.module.challenge

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.content.ContentTestKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class AddChallengeTest {

    @Test
    fun theRouteOpensThePickerAndATypedChallengeComesBack() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Request code 6 is passed on, so the picker must be started for a result with that code.
        ARouter.getInstance().build("/camera/add_challenge").navigation(caller, 6)
        // the interceptor chain runs on ARouter's threads, then the start is posted to the main thread
        idleUntil { shadowOf(caller).peekNextStartedActivityForResult() != null }
        val started = shadowOf(caller).nextStartedActivityForResult
        assertEquals(AddChallengeActivity::class.java.name, started.intent.component!!.className)
        assertEquals(6, started.requestCode)

        val picker = Robolectric.buildActivity(AddChallengeActivity::class.java, started.intent).setup().get()
        // Surrounding spaces are trimmed from the title, as asserted below.
        picker.findViewById<EditText>(R.id.challenge_input).setText("  dance  ")
        picker.findViewById<TextView>(R.id.challenge_done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val challenge = shadowOf(picker).resultIntent.getSerializableExtra("key_challenge") as Challenge
        assertEquals("dance", challenge.title)
        // A challenge typed by hand carries no id.
        assertNull(challenge.id)
    }

    @Test
    fun theHotListIsTheApisChallengesNewestFirstHighlightedByTheTypedWordAndPicked() {
        for (title in listOf("Hot Dance", "Sea Run")) {
            // Each post's extra query parameter holds a URL-encoded JSON object with the challenge
            // title.
            ContentTestKit.publish("9420", "Ann", "in $title", extra = "&challenge=" + URLEncoder.encode("{\"title\":\"$title\"}", "UTF-8"))
        }
        // Pointed at the API only after publishing, so the picker loads a list that holds both
        // posts.
        XbaseTestKit.pointAtApi()
        val picker = Robolectric.buildActivity(AddChallengeActivity::class.java).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.challenge_list)
        // Measures and lays out the list at 1080 by 1920 on each call, so the rows reflect the
        // adapter's current data.
        val rows = {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            (0 until list.childCount).map { list.getChildAt(it) }
        }
        idleUntil { rows().size >= 2 }
        // Sea Run was published second, so it is listed first.
        assertEquals(listOf("Sea Run", "Hot Dance"), rows().take(2).map { it.findViewById<TextView>(R.id.challenge_title).text.toString() })

        picker.findViewById<EditText>(R.id.challenge_input).setText("d")
        // Row 1 is Hot Dance, whose only d is the D at index 4, after "Hot ".
        val row = rows()[1]
        val title = row.findViewById<TextView>(R.id.challenge_title).text as Spanned
        // "d" of "Dance", case-insensitive
        val spans = title.getSpans(0, title.length, ForegroundColorSpan::class.java)
        assertEquals(1, spans.size)
        // One span covering that single match, starting at index 4.
        assertEquals(4, title.getSpanStart(spans[0]))

        row.performClick()
        val picked = shadowOf(picker).resultIntent.getSerializableExtra("key_challenge") as Challenge
        assertEquals("Hot Dance", picked.title)
        // One post uses this challenge, so its total is "1".
        assertEquals("1", picked.total)
    }
}
