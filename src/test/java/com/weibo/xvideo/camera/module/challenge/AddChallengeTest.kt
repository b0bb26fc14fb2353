package com.weibo.xvideo.camera.module.challenge

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.camera.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddChallengeTest {

    @Test
    fun theRouteOpensThePickerAndATypedChallengeComesBack() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        ARouter.getInstance().build("/camera/add_challenge").navigation(caller, 6)
        // the interceptor chain runs on ARouter's threads, then the start is posted to the main thread
        idleUntil { shadowOf(caller).peekNextStartedActivityForResult() != null }
        val started = shadowOf(caller).nextStartedActivityForResult
        assertEquals(AddChallengeActivity::class.java.name, started.intent.component!!.className)
        assertEquals(6, started.requestCode)

        val picker = Robolectric.buildActivity(AddChallengeActivity::class.java, started.intent).setup().get()
        picker.findViewById<EditText>(R.id.challenge_input).setText("  dance  ")
        picker.findViewById<TextView>(R.id.challenge_done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val challenge = shadowOf(picker).resultIntent.getSerializableExtra("key_challenge") as Challenge
        assertEquals("dance", challenge.title)
        assertNull(challenge.id)
    }

    @Test
    fun aListedChallengeIsHighlightedByTheTypedWordAndPicked() {
        val hot = Challenge().apply { id = "7"; title = "Hot Dance"; total = "12" }
        val intent = android.content.Intent().putExtra("key_challenges", arrayListOf(hot))
        val controller = Robolectric.buildActivity(AddChallengeActivity::class.java, intent).setup()
        val picker = controller.get()
        picker.findViewById<EditText>(R.id.challenge_input).setText("d")
        val list = picker.findViewById<RecyclerView>(R.id.challenge_list)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        val title = row.findViewById<TextView>(R.id.challenge_title).text as Spanned
        // "d" of "Dance", case-insensitive
        val spans = title.getSpans(0, title.length, ForegroundColorSpan::class.java)
        assertEquals(1, spans.size)
        assertEquals(4, title.getSpanStart(spans[0]))

        row.performClick()
        assertEquals("7", (shadowOf(picker).resultIntent.getSerializableExtra("key_challenge") as Challenge).id)
    }
}
