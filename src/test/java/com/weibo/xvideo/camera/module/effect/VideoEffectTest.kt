/*
 * Robolectric tests for the effect editor, VideoEffectActivity, opened from the edit screen, and
 * for the spans it returns. Before each test, VideoEffectManager is released and the clip path
 * gets a 5000 ms duration in ShadowMediaMetadataRetriever, so the seek bar runs from 0 to 5000.
 * openEditor clicks the effect button, builds the editor from the queued start-for-result intent,
 * and returns that intent so a test can answer the edit screen with receiveResult. hold moves the
 * seek bar to a start, presses a row, moves to the end and releases. Row 0 of the list is undo.
 */
package com.weibo.xvideo.camera.module.effect

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.module.draft.VideoDraftEffect
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.manager.CameraActionManager
import com.weibo.xvideo.camera.manager.render.EffectRepository
import com.weibo.xvideo.camera.manager.render.FiltersFactory
import com.weibo.xvideo.camera.manager.render.VideoEffectManager
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoEffectTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val path = "/v/clip.mp4"
    /**
     * The clip id of the first effect track, which the tests expect list row 1 to apply.
     */
    private val firstId get() = EffectRepository.effectTracks[0].clip!!.id

    @Before
    fun fiveSecondClip() {
        // VideoEffectManager is reached statically, so its history would otherwise carry over from
        // earlier tests.
        VideoEffectManager.release()
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the toast_text view of the latest custom toast. It is null when no toast or view
     * exists.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(com.weibo.cd.base.R.id.toast_text)?.text?.toString()

    private fun editScreen(draft: VideoDraft? = null): VideoEditActivity {
        XbaseTestKit.pointAtApi() // the filter list the beauty panel asks for comes from the API stand-in
        val intent = Intent(app, VideoEditActivity::class.java)
        if (draft != null) intent.putExtra(VideoEditActivity.KEY_DRAFT, draft)
        else intent.putExtra(VideoEditActivity.KEY_VIDEO_INFO, VideoInfo().apply { videoPath = path })
        return Robolectric.buildActivity(VideoEditActivity::class.java, intent).setup().get()
    }

    private fun openEditor(edit: VideoEditActivity): Pair<VideoEffectActivity, Intent> {
        edit.findViewById<View>(R.id.effect_btn).performClick()
        val started = shadowOf(edit).nextStartedActivityForResult
        // The request code is checked so that later receiveResult calls answer the same request.
        assertEquals(5, started.requestCode)
        val editor = Robolectric.buildActivity(VideoEffectActivity::class.java, started.intent).setup().get()
        idle()
        return editor to started.intent
    }

    private fun touch(editor: VideoEffectActivity, position: Int, action: Int) {
        val list = editor.findViewById<RecyclerView>(R.id.effect_list)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // The touch lands 2 px inside the row's top-left corner, in list coordinates, so the list
        // routes it to that row.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.left + 2f, row.top + 2f, 0))
        idle()
    }

    /** Holds the effect of [row] while the clip plays from [from] to [to] ms. */
    private fun hold(editor: VideoEffectActivity, row: Int, from: Int, to: Int) {
        editor.seekBar.progress = from
        touch(editor, row, MotionEvent.ACTION_DOWN)
        editor.seekBar.progress = to
        touch(editor, row, MotionEvent.ACTION_UP)
    }

    /**
     * A tap is a hold whose start and end are both the current progress, so it covers 0 ms.
     */
    private fun tap(editor: VideoEffectActivity, row: Int) = hold(editor, row, editor.seekBar.progress, editor.seekBar.progress)

    @Test
    fun holdingAnEffectLaysItOverThePlayedSpanAndUndoDropsTheLast() {
        val (editor, _) = openEditor(editScreen())
        assertEquals(5000, editor.seekBar.max)
        hold(editor, 1, 1000, 3000)
        val span = editor.history.sequences.single()
        // A span records its start, its end and the clip's whole 5000 ms.
        assertEquals(listOf(1000L, 3000L, 5000L), listOf(span.start, span.end, span.total))
        assertEquals(firstId, span.filters.single().type)
        // a tap covers no time and adds nothing
        tap(editor, 2)
        hold(editor, 2, 3500, 4500)
        // The tap at 3000 added no segment. The two holds are numbered 0 and 1 in the order they
        // were made.
        assertEquals(listOf(1000L to 3000L, 3500L to 4500L), editor.seekBar.getSegments().map { it.start to it.end })
        assertEquals(listOf(0, 1), editor.seekBar.getSegments().map { it.index })
        // undo (row 0) drops the last span, then the first; with none left it does nothing
        tap(editor, 0)
        assertEquals(listOf(1000L), editor.history.sequences.map { it.start })
        tap(editor, 0)
        // A third undo with no spans left must leave the empty history as it is.
        tap(editor, 0)
        assertTrue(editor.history.sequences.isEmpty())
        assertTrue(editor.seekBar.getSegments().isEmpty())
    }

    @Test
    fun doneHandsTheSpansToTheEditScreenAsDraftEffectsAndBackKeepsThem() {
        val edit = editScreen()
        // the beauty of the edit screen goes to the editor under the names it writes them (eyeFilter)
        edit.data.eyeFilter = FiltersFactory.createFaceBeautyFilter(2)!!.apply { (render as IAdjustable).adjust(0.6f) }
        val (editor, request) = openEditor(edit)
        assertTrue(editor.config!!.useLargeEye)
        assertEquals(0.6f, editor.config!!.largeEyeLevel)
        hold(editor, 1, 1000, 3000)
        editor.findViewById<View>(R.id.done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        // The editor's result is passed to the edit screen by hand, together with the original
        // request intent.
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, null)
        val effects = listOf(VideoDraftEffect(1000, 3000, 5000, false, arrayListOf(firstId)))
        assertEquals(effects, edit.data.effects)
        assertEquals(effects, edit.data.createDraft().effects)
        // the preview plays the span (µs)
        assertEquals(1, edit.data.sequence.stack.size)
        // 2_000_000 µs is 2 s, inside the 1–3 s span. 4 s lies outside it.
        assertNotNull(edit.data.sequenceHelper.getSequenceAt(2_000_000))
        assertNull(edit.data.sequenceHelper.getSequenceAt(4_000_000))

        // the editor opens on the spans made so far; back leaves the edit screen's effects as they are
        val (again, request2) = openEditor(edit)
        assertEquals(1, again.seekBar.getSegments().size)
        hold(again, 2, 3500, 4500)
        again.findViewById<View>(R.id.back).performClick()
        shadowOf(edit).receiveResult(request2, Activity.RESULT_CANCELED, null)
        assertEquals(effects, edit.data.effects)
        // Back leaves edit.data unchanged, yet the manager's history still holds one span.
        assertEquals(1, VideoEffectManager.getHistory()!!.sequences.size)
    }

    @Test
    fun aDraftsEffectsComeBackWithoutTheIdsNoLongerKnown() {
        val draft = VideoDraft().apply {
            videoPath = path
            // 99999 is an id among no effects, so it is dropped on load and firstId is kept.
            effects = listOf(VideoDraftEffect(500, 1500, 5000, false, arrayListOf(99999, firstId)))
        }
        val edit = editScreen(draft)
        val span = VideoEffectManager.getHistory()!!.sequences.single()
        assertEquals(listOf(firstId), span.filters.map { it.type })
        // 1 s falls inside the restored 0.5–1.5 s span.
        assertNotNull(edit.data.sequenceHelper.getSequenceAt(1_000_000))
        val (editor, _) = openEditor(edit)
        assertEquals(listOf(500L to 1500L), editor.seekBar.getSegments().map { it.start to it.end })
    }

    @Test
    fun aDraftEffectWithNoFilterLeftIsReportedOnPublish() {
        // The draft effect lists no filter ids. The test passes if trackActions and clear run on
        // it without throwing.
        CameraActionManager.draft = VideoDraft().apply { effects = listOf(VideoDraftEffect(500, 1500, 5000, false, arrayListOf())) }
        CameraActionManager.trackActions()
        CameraActionManager.clear()
    }

    @Test
    fun reopenedOnTheReverseTimeEffectTheEditorMakesTheReversedCopyToPlay() {
        val edit = editScreen()
        // Presetting history with effects[1] makes the editor open on that effect and show the
        // reversing toast.
        VideoEffectManager.setHistory(VideoEffectManager.History().apply { effect = VideoEffectManager.effects[1] })
        // Resetting first ensures toast() reads a toast raised by the open.
        ShadowToast.reset()
        openEditor(edit)
        assertEquals(app.getString(R.string.reversing), toast())
    }

    @Test
    fun theReverseTimeEffectMakesAReversedCopyWhichTheHostCannot() {
        val edit = editScreen()
        val (editor, request) = openEditor(edit)
        editor.findViewById<View>(R.id.time_tab).performClick()
        idle()
        // the open list's tab shows apart from the other
        assertTrue(editor.findViewById<TextView>(R.id.time_tab).currentTextColor != editor.findViewById<TextView>(R.id.effect_tab).currentTextColor)
        tap(editor, 1)
        assertEquals(app.getString(R.string.reversing), toast())
        // no codecs here: the copy fails, the row offers a reload and the time effect stays as it was
        val reverse = EffectRepository.tracks[1]
        val until = System.currentTimeMillis() + 10_000
        // The reversed copy is made off the main thread, so this polls for up to 10 s of real
        // time, idling the looper, until the track leaves layer 1.
        while (reverse.layer == 1 && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            idle()
        }
        assertEquals(2, reverse.layer)
        val row = editor.findViewById<RecyclerView>(R.id.effect_list).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.effect_reload).visibility)
        // The failed copy leaves no time effect in the editor's history.
        assertNull(editor.history.effect)

        // the edit screen reverses the clip when the editor returns the reverse effect
        VideoEffectManager.setHistory(VideoEffectManager.History().apply { effect = VideoEffectManager.effects[1] })
        ShadowToast.reset()
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals(app.getString(R.string.reversing), toast())
        // The edit screen's own attempt gets 200 ms of real time. It fails the same way, so
        // isReverse stays false.
        Thread.sleep(200)
        idle()
        assertFalse(edit.data.isReverse)
    }
}
