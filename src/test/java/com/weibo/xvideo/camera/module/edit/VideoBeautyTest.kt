/*
 * Robolectric tests for VideoEditActivity's beauty panel: filters, white, eye and skin levels, and
 * swiping between filters on the preview. open builds the screen either from a VideoDraft through
 * KEY_DRAFT or from a fresh VideoInfo. switchRender reads the first filter render of
 * edit.data.pipeline as the SwitchRender whose currentRender is the active filter. Each choice is
 * checked in edit.data, in the pipeline's renders and in createDraft's output.
 */
package com.weibo.xvideo.camera.module.edit

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.RadioGroup
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.manager.render.FilterManager
import com.weibo.xvideo.camera.manager.render.renders.SwitchRender
import com.weibo.xvideo.camera.module.common.adapter.FilterAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
class VideoBeautyTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(draft: VideoDraft? = null): VideoEditActivity {
        XbaseTestKit.pointAtApi() // the filter list the beauty panel asks for comes from the API stand-in
        val intent = Intent(app, VideoEditActivity::class.java)
        if (draft != null) intent.putExtra(VideoEditActivity.KEY_DRAFT, draft)
        else intent.putExtra(VideoEditActivity.KEY_VIDEO_INFO, VideoInfo().apply { videoPath = "/v/b.mp4" })
        return Robolectric.buildActivity(VideoEditActivity::class.java, intent).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The cast fails unless the SwitchRender sits at index 0 of the filter renders, which the
     * filter tests rely on.
     */
    private fun switchRender(edit: VideoEditActivity) = edit.data.pipeline.filterRenders[0] as SwitchRender

    @Test
    fun aFilterPickedInThePanelFiltersThePreviewAndGoesToTheDraft() {
        val edit = open()
        edit.findViewById<View>(R.id.beauty_btn).performClick()
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.posted_beauty_tool).visibility)
        // idle lets the gallery lay out. findViewHolderForAdapterPosition returns null for rows
        // not yet bound, and the !! would then throw.
        idle()
        val gallery = edit.findViewById<RecyclerView>(R.id.filter_gallery)
        gallery.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val id = (gallery.adapter as FilterAdapter).filters[1]!!.id
        assertEquals(id, edit.data.filter!!.type)
        assertEquals(id, edit.data.createDraft().filterId)
        // the switch at the head of the preview shows the picked filter's render
        assertSame(edit.data.filter!!.render, switchRender(edit).currentRender)
        // and the export (the publish mission's render list) draws it too
        assertTrue(switchRender(edit) in edit.data.renderConfig.renderList)
        // Tapping the mask hides the panel as GONE, not INVISIBLE.
        edit.findViewById<View>(R.id.filter_mask).performClick()
        assertEquals(View.GONE, edit.findViewById<View>(R.id.posted_beauty_tool).visibility)
    }

    @Test
    fun theServersFiltersShowInTheFirstOpenPanelAndOneApplies() {
        FilterManager.setFilterResponses(null)
        // Two zips named Dawn and Dusk are written under XbaseTestKit.files/filters, each holding
        // only its own name. They are deleted at the end.
        val served = listOf("Dawn", "Dusk").map { File(XbaseTestKit.files, "filters/$it.zip").apply { parentFile.mkdirs(); writeText(it) } }
        val edit = open()
        edit.findViewById<View>(R.id.beauty_btn).performClick()
        val gallery = edit.findViewById<RecyclerView>(R.id.filter_gallery)
        val adapter = gallery.adapter as FilterAdapter
        // The wait ends only when both names appear in the adapter.
        XbaseTestKit.idleUntil { adapter.filters.count { it!!.name == "Dawn" || it.name == "Dusk" } == 2 }
        idle()
        // The row is found by name rather than by a fixed position.
        val dusk = adapter.filters.indexOfFirst { it!!.name == "Dusk" }
        gallery.findViewHolderForAdapterPosition(dusk)!!.itemView.performClick()
        assertEquals("Dusk", edit.data.filter!!.name)
        // The picked row's renderer becomes the switch's current render.
        assertSame(adapter.filters[dusk]!!.renderer, switchRender(edit).currentRender)
        served.forEach { it.delete() }
        FilterManager.setFilterResponses(null)
    }

    @Test
    fun beautyLevelsAddAdjustAndRemoveTheirRenders() {
        val edit = open()
        edit.findViewById<View>(R.id.beauty_btn).performClick()
        edit.findViewById<RadioGroup>(R.id.beauty_tool).check(R.id.white_btn)
        edit.findViewById<RadioGroup>(R.id.beauty_level_group).check(R.id.level_2)
        val white = edit.data.whiteFilter!!.render!!
        assertEquals(2, edit.data.whiteLevel)
        // The assertions show white level 2 mapping to 0.65, and eye level 3 below mapping to
        // 0.63.
        assertEquals(0.65f, (white as IAdjustable).progress)
        assertTrue(white in edit.data.pipeline.filterRenders)
        // another tool keeps the white level and shows its own
        edit.findViewById<RadioGroup>(R.id.beauty_tool).check(R.id.eye_btn)
        // Changing tool shows that tool's own level, which is 0 for the untouched eye.
        assertTrue(edit.findViewById<RadioGroup>(R.id.beauty_level_group).checkedRadioButtonId == R.id.level_0)
        edit.findViewById<RadioGroup>(R.id.beauty_level_group).check(R.id.level_3)
        assertEquals(0.63f, (edit.data.eyeFilter!!.render as IAdjustable).progress)
        // The draft keeps both levels independently: white 2 and eyes 3.
        assertEquals(listOf(2, 3), edit.data.createDraft().let { listOf(it.whiteLevel, it.eyesLevel) })
        // level 0 takes the render out
        edit.findViewById<RadioGroup>(R.id.beauty_tool).check(R.id.white_btn)
        edit.findViewById<RadioGroup>(R.id.beauty_level_group).check(R.id.level_0)
        // Level 0 clears whiteFilter and also removes its render from the pipeline.
        assertNull(edit.data.whiteFilter)
        assertFalse(white in edit.data.pipeline.filterRenders)
    }

    @Test
    fun flingingThePreviewRightFromTheFirstFilterWrapsToTheLast() {
        val edit = open()
        val view = edit.findViewById<View>(R.id.video_view)
        // The events come 10 ms apart while x runs from 100 to 400 at y 400: a quick swipe to the
        // right. From the first filter, that wraps to the last one.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 300f,
                MotionEvent.ACTION_UP to 400f).forEachIndexed { i, (action, x) ->
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, x, 400f, 0))
        }
        // 500 ms of fake time lets the gesture's posted work run before the filter is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val list = (edit.findViewById<RecyclerView>(R.id.filter_gallery).adapter as FilterAdapter).filters
        assertEquals(list.last()!!.id, edit.data.filter!!.type)
        assertEquals(edit.data.filter!!.type, edit.data.filterType)
    }

    @Test
    fun aDraftReopensWithItsFilterAndBeautyInThePreview() {
        val id = FilterManager.filters[1].id
        // skinLevel 4 from the draft comes back as buffingFilter at 0.9 progress, already in the
        // pipeline.
        val edit = open(VideoDraft().apply { videoPath = "/v/b.mp4"; filterId = id; skinLevel = 4 })
        assertEquals(id, edit.data.filter!!.type)
        assertSame(edit.data.filter!!.render, switchRender(edit).currentRender)
        val buffing = edit.data.buffingFilter!!.render!!
        assertEquals(0.9f, (buffing as IAdjustable).progress)
        assertTrue(buffing in edit.data.pipeline.filterRenders)
    }
}
