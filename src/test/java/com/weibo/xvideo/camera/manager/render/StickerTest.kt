package com.weibo.xvideo.camera.manager.render

import android.graphics.Bitmap
import android.util.Pair
import com.weibo.lib.glcore.FBORender
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerFrameManager
import com.weibo.xvideo.camera.manager.render.sticker.StickerRender
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderHelper
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderer
import com.weibo.xvideo.camera.manager.render.sticker.trigger.OnTriggerStartListener
import com.weibo.xvideo.camera.manager.render.sticker.trigger.TriggerActionFactory
import com.weibo.xvideo.camera.manager.render.sticker.trigger.TriggerEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * Sticker triggers and frame pacing, as the two sticker renders run them each frame: the frame
 * helper collects the bitmaps (which also advances the frames), then the trigger decides whether
 * the sticker is drawn.
 */
@RunWith(RobolectricTestRunner::class)
class StickerTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var frames: List<String>

    @Before
    fun writeFrames() {
        // Four 4x4 PNGs are written before each test. Every sticker's frames are these paths,
        // reused in turn.
        val dir = File(context.cacheDir, "frames").apply { mkdirs() }
        frames = (0 until 4).map { i ->
            val file = File(dir, "f_$i.png")
            file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.path
        }
    }

    /**
     * Trigger code and mode vary; the other fields are fixed: a 4x4 sticker of frameCount frames
     * over 1000 ms.
     */
    private fun info(code: Int, frameCount: Int = 4, mode: Int = 0) = Sticker.StickerInfo().apply {
        type = 1; width = 4; height = 4; trigger = code; triggerMode = mode
        this.frameCount = frameCount; duration = 1000
    }

    /**
     * The same sticker in Component's field names (action, again, length), so both renders get
     * equal input.
     */
    private fun component(code: Int, frameCount: Int = 4, mode: Int = 0) = Sticker.Component().apply {
        type = 1; width = 4; height = 4; action = code; again = mode
        length = frameCount; duration = 1000
    }

    /** StickerRenderer's rule: the shown/hidden sequence and the trigger starts announced. */
    private fun runInfo(code: Int, active: List<Boolean>, mode: Int = 0): kotlin.Pair<List<Boolean>, Int> {
        val info = info(code, mode = mode)
        val manager = StickerFrameManager(context, StickerRenderer(context))
        manager.setStickerInfo(Sticker().apply { infos = listOf(info); paths = linkedMapOf(info to frames) })
        var starts = 0
        val listener = object : OnTriggerStartListener {
            override fun onTriggerStart(event: TriggerEvent) { starts++ }
        }
        val action = TriggerActionFactory.create(code)!!
        val shown = active.map {
            // Bitmaps are collected before the check, as the render does each frame. Collecting
            // advances the frames, and the play-once codes read that position.
            manager.getBitmaps(arrayOf())
            // No face is given, so only the active flag drives the trigger.
            action.check(Pair<Sticker.StickerInfo, Face?>(info, null), it, manager, listener)
        }
        return shown to starts
    }

    /** StickerRender's rule for the same code. */
    private fun runComponent(code: Int, active: List<Boolean>, mode: Int = 0): kotlin.Pair<List<Boolean>, Int> {
        val component = component(code, mode = mode)
        val helper = StickerRenderHelper(context, StickerRender(context))
        helper.setCurrentSticker(Sticker().apply { this.component = listOf(component); componentResourceMap = linkedMapOf(component to frames) })
        var starts = 0
        val listener = object : OnTriggerStartListener {
            override fun onTriggerStart(event: TriggerEvent) { starts++ }
        }
        val action = TriggerActionFactory.createAction(code)!!
        val shown = active.map {
            helper.buildBitmaps(arrayOf())
            action.check(Pair<Sticker.Component, Face?>(component, null), it, helper, listener)
        }
        return shown to starts
    }

    /**
     * For example, "0110" gives false, true, true, false.
     */
    private fun seq(s: String) = s.map { it == '1' }

    @Test
    fun stickerShowsOnlyWhileTheFaceActionIsHeldAndAnnouncesEachStart() {
        // code 2: shown while held; each press is announced once
        val (shown, starts) = runInfo(2, seq("0110011100"))
        assertEquals(seq("0110011100"), shown)
        // Two separate runs of presses give two starts.
        assertEquals(2, starts)
    }

    @Test
    fun pressPlaysTheAnimationOnceThenHides() {
        // code 4: a press plays the frames through, even when released at once, then hides
        // until the next press
        val (shown, starts) = runInfo(4, seq("1000000000"))
        // The 4 frames step one per draw (1, 2, 3, 0), so the press shows three draws and hides
        // when the index wraps to 0.
        assertEquals(seq("1110000000"), shown)
        assertEquals(1, starts)
    }

    @Test
    fun oneShotModeKeepsTheStickerAfterTheFirstRelease() {
        // code 1: shown while not triggered; with triggerMode 1 one release pins it for good
        assertEquals(seq("10010"), runInfo(1, seq("01101")).first)
        // With mode 1, the release at the fourth draw pins the sticker. The fifth draw stays shown
        // although it is active again.
        assertEquals(seq("10011"), runInfo(1, seq("01101"), mode = 1).first)
    }

    @Test
    fun bothStickerRendersDecideAlikeForEveryTriggerCode() {
        // Short and long presses and gaps of several lengths, so hold, press and release codes
        // each take several paths.
        val active = seq("0011000011111000000001000000")
        for (code in 1..8) {
            for (mode in 0..1) {
                // Both the shown sequence and the start count must match.
                assertEquals("code $code mode $mode", runInfo(code, active, mode), runComponent(code, active, mode))
            }
        }
    }

    /** Draws frames on the renderer for one second at the given rate, so it measures that rate. */
    private fun drawFor(renderer: StickerRenderer, fps: Int) {
        val producer = FBORender().apply { setRenderSize(64, 64) }
        // fps + 1 draws, 1000 / fps ms apart, so the last draw lands a full second after the
        // first. At 8 fps that is 9 draws and 8 × 125 ms = 1000 ms.
        repeat(fps + 1) {
            renderer.onTextureAcceptable(1, producer)
            // The renderer reads this clock, so the measured rate follows the advance.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000L / fps))
        }
    }

    private fun frameIndexes(renderer: StickerRenderer, frameCount: Int, calls: Int): List<Int> {
        val info = info(0, frameCount = frameCount)
        val manager = StickerFrameManager(context, renderer)
        // For frameCount 8, the four files are repeated in order.
        manager.setStickerInfo(Sticker().apply { infos = listOf(info); paths = linkedMapOf(info to List(frameCount) { frames[it % 4] }) })
        return (0 until calls).map {
            manager.getBitmaps(null)
            // There is one sticker, so there is one frame index.
            manager.frameIndexes.values.single()
        }
    }

    @Test
    fun stickerFramesFollowTheirOwnRateAgainstTheDrawRate() {
        // 4 frames a second drawn at 8 fps: each frame is held for two draws, then it starts over
        val fast = StickerRenderer(context)
        drawFor(fast, 8)
        assertEquals(8, fast.targetFps)
        // 4 frames over 1000 ms is 250 ms a frame. At 8 fps a draw is 125 ms, so the index moves
        // every second draw.
        assertEquals(listOf(0, 1, 1, 2, 2, 3, 3, 0), frameIndexes(fast, 4, 8))
        // 8 frames a second drawn at 4 fps: every draw skips a frame
        val slow = StickerRenderer(context)
        drawFor(slow, 4)
        // 8 frames a second is 125 ms a frame. At 4 fps a 250 ms draw spans two frames, so the
        // index steps by 2.
        assertEquals(listOf(2, 4, 6, 0), frameIndexes(slow, 8, 4))
        // before a second has been drawn the frames step one per draw
        assertEquals(listOf(1, 2, 3, 0), frameIndexes(StickerRenderer(context), 4, 4))
    }
}
