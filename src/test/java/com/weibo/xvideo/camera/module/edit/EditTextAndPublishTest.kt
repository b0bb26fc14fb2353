/*
 * Robolectric tests for VideoEditActivity's text stickers and its publishing. editScreen points
 * the API and builds the edit screen for a VideoInfo with the given path. popup reads the latest
 * PopupWindow from the application shadow, which holds the sticker input, the colour strip and the
 * weibo text editor. tap and the drag test send raw MotionEvents, so the views' own touch handling
 * decides between tap and drag. The publish test swaps CameraService's service for
 * PublishTest.CameraServiceDouble, and restores it and resets PublishManager at the end.
 */
package com.weibo.xvideo.camera.module.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.weibo.xvideo.api.CameraService
import com.weibo.xvideo.base.PublishTest
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.module.publish.PublishManager
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.manager.media.VideoProcessManager
import com.weibo.xvideo.camera.module.challenge.AddChallengeActivity
import com.weibo.xvideo.camera.view.TextStickerView
import com.weibo.xvideo.content.module.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditTextAndPublishTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun editScreen(path: String) = XbaseTestKit.pointAtApi().let { Robolectric.buildActivity(VideoEditActivity::class.java,
            Intent(app, VideoEditActivity::class.java)
                    .putExtra(VideoEditActivity.KEY_VIDEO_INFO, VideoInfo().apply { videoPath = path })).setup().get() }

    /**
     * idleFor runs the main-looper tasks due within ms of fake time. The default 0 runs only those
     * due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun popup() = shadowOf(app).latestPopupWindow

    private fun tap(view: View, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share one time and position, so the view sees a tap with no movement.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
    }

    /** Types text into the sticker input once it has taken the sticker's text, then closes it. */
    private fun typeSticker(text: String) {
        idle(200)
        val input = popup().contentView
        input.findViewById<EditText>(R.id.edit_text).setText(text)
        // The space click ends input, and idle then runs the updates it posts to the sticker and
        // the draft.
        input.findViewById<View>(R.id.space).performClick()
        idle()
    }

    @Test
    fun aTextStickerIsAddedInTheChosenColourExportedAsAPngAndClearedWithItsDraftRecord() {
        val edit = editScreen("/v/text.mp4")
        val container = edit.findViewById<ViewGroup>(R.id.text_container_layout)
        edit.findViewById<View>(R.id.text_btn).performClick()
        idle(200)
        // the third colour of the strip
        val colours = popup().contentView.findViewById<View>(R.id.color_seek_bar)
        tap(colours, colours.width * 0.25f, colours.height / 2f)
        typeSticker("a sunny day at the sea")

        val sticker = container.getChildAt(0) as TextStickerView
        val record = edit.data.getDraftTexts().single()
        assertEquals("a sunny day at the sea", record.text)
        // The literal is a Long in Kotlin, so toInt turns it into the signed ARGB int that the
        // record stores.
        assertEquals(0xFFFF3B30.toInt(), record.color)
        assertEquals(record.color, sticker.getTextColor())
        // a frame of the screen (the host draws none by itself) places the sticker's corners
        container.draw(Canvas(Bitmap.createBitmap(container.width, container.height, Bitmap.Config.ARGB_8888)))
        // create gives one watermark per sticker. Its image must be a non-empty PNG file written
        // to disk.
        val watermark = edit.videoText.create().single()
        assertTrue(watermark.imagePath!!.endsWith(".png") && File(watermark.imagePath).length() > 0)

        // a draft of it opens with the sticker back in place
        val reopened = Robolectric.buildActivity(VideoEditActivity::class.java, Intent(app, VideoEditActivity::class.java)
                .putExtra(VideoEditActivity.KEY_DRAFT, edit.data.createDraft())).setup().get()
        idle()
        val restored = reopened.findViewById<ViewGroup>(R.id.text_container_layout).getChildAt(0) as TextStickerView
        assertEquals(record.text, restored.getText())

        // tapping the sticker (off its corner handles) opens its text; emptied, the sticker and
        // its draft record go
        val (topLeft, bottomRight) = sticker.getVertexCoordinate()
        // The point is 10 px in from the right edge and 5 px below the top: inside the sticker but
        // away from its corner handles.
        tap(sticker, bottomRight.x - 10f, topLeft.y + 5f)
        typeSticker("")
        assertEquals(0, container.childCount)
        // The draft still has a watermarks list, but the removed sticker leaves it empty.
        assertTrue(edit.data.createDraft().watermarks!!.isEmpty())
    }

    @Test
    fun aStickerDraggedInSmallStepsMovesWithoutOpeningItsText() {
        val edit = editScreen("/v/drag.mp4")
        edit.findViewById<View>(R.id.text_btn).performClick()
        typeSticker("a long walk along the river in the park at noon")
        val container = edit.findViewById<ViewGroup>(R.id.text_container_layout)
        container.draw(Canvas(Bitmap.createBitmap(container.width, container.height, Bitmap.Config.ARGB_8888)))
        val sticker = container.getChildAt(0) as TextStickerView
        val (topLeft, bottomRight) = sticker.getVertexCoordinate()
        val (x, y) = bottomRight.x - 10f to topLeft.y + 5f
        val now = SystemClock.uptimeMillis()
        // off its corner handles, 5 px a move, 30 px in all
        sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        // Six 5 px moves to the left end at x - 30, so each step is small while the total counts
        // as a drag.
        for (step in 1..6) sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x - 5f * step, y, 0))
        sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x - 30f, y, 0))
        idle(200)
        // The latest popup must not be showing, so the drag did not reopen the sticker's text
        // input.
        assertFalse(popup().isShowing)
    }

    @Test
    fun publishWithAChallengeAndWeiboTextRendersTheMissionPostsItAndGoesToMain() {
        // The publish is later looked for in the user timeline, so a user is signed in first.
        XbaseTestKit.signIn("9301")
        // The real service is kept here and put back at the end, so later tests do not inherit the
        // double.
        val camera = CameraService.instance.service
        CameraService.instance.service = PublishTest.CameraServiceDouble()
        PublishManager.reset()
        // 64 KiB of bytes counting 0 to 255 over and over (toByte wraps), giving the clip real
        // content to publish.
        val clip = File(app.cacheDir, "edit.mp4").apply { writeBytes(ByteArray(64 * 1024) { it.toByte() }) }
        val edit = editScreen(clip.path)

        // the challenge, answered as the picker answers
        edit.findViewById<View>(R.id.add_challenge).performClick()
        idleUntil { shadowOf(edit).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(AddChallengeActivity::class.java.name, pick.intent.component!!.className)
        // receiveResult delivers RESULT_OK with a Challenge titled sea, as the picker would.
        // Clearing the started activities afterwards means the later peek sees only the activity
        // started by publish.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().putExtra("key_challenge", Challenge().apply { title = "sea" }))
        shadowOf(edit).clearNextStartedActivities()
        // the weibo text
        edit.findViewById<View>(R.id.message_text).performClick()
        // the popup's challenge arrow now removes it, and says so
        assertEquals(app.getString(R.string.challenge_remove), popup().contentView.findViewById<TextView>(R.id.add_challenge_label).text)
        popup().contentView.findViewById<EditText>(R.id.edit_text).setText("#summer# waves")
        popup().contentView.findViewById<View>(R.id.message_top).performClick()

        edit.findViewById<View>(R.id.publish).performClick()
        idleUntil { shadowOf(edit).peekNextStartedActivity() != null }
        assertTrue(edit.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(edit).nextStartedActivity.component!!.className)
        // The mission is keyed by the clip path and reports progress 1. The draft carries the
        // challenge chosen through the picker result.
        val mission = VideoProcessManager.currentMission!!
        assertEquals(clip.path, mission.taskId)
        assertEquals(1, mission.progress)
        assertEquals("sea", VideoProcessManager.videoDraft!!.challenge!!.title)
        // Posting completes asynchronously, so the test waits until the typed text shows in the
        // timeline.
        idleUntil { XbaseTestKit.call("status/timeline/user").toString().contains("#summer# waves") }
        // the typed challenge has no description
        assertTrue(XbaseTestKit.call("status/timeline/user").toString().contains("\"title\":\"sea\",\"desc\":\"\""))
        // Reset again so no mission stays behind for later tests.
        PublishManager.reset()
        CameraService.instance.service = camera
    }
}
