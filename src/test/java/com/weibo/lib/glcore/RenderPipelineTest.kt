package com.weibo.lib.glcore

import android.graphics.Bitmap
import android.graphics.RectF
import com.weibo.lib.glcore.output.BitmapOutput
import com.weibo.lib.render.extra.CropRender
import com.weibo.lib.render.extra.GroupFilterRender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric's GLES20 hands out texture and framebuffer ids but draws nothing, so these tests
 * check how textures and sizes travel through the pipeline, not the pixels.
 */
@RunWith(RobolectricTestRunner::class)
class RenderPipelineTest {

    /** Records what reaches it, as an output of a render. */
    private class Probe : OnTextureAcceptableListener {
        /**
         * Texture id and sending render for each call, in call order.
         */
        val received = mutableListOf<Pair<Int, GLRender>>()
        override fun onTextureAcceptable(textureId: Int, renderer: GLRender) {
            received.add(textureId to renderer)
        }
    }

    /**
     * The 720x1280 surface does not set the render sizes, which follow the input's setRenderSize.
     * Filters chain after the root in argument order.
     */
    private fun pipeline(input: FBORender, vararg filters: FBORender) = RenderPipeline().apply {
        onSurfaceCreated(null, null)
        onSurfaceChanged(null, 720, 1280)
        addRootRender(input)
        filters.forEach { addRender(it) }
        startRender()
    }

    @Test
    fun filterChainRendersIntoATextureThatIsReadBackAsABitmap() {
        val input = FBORender().apply { setRenderSize(200, 100) }
        val crop = CropRender().apply { setCropRect(RectF(0f, 0f, 0.5f, 1f)) }
        val filter = FilterRender()
        val pipeline = pipeline(input, crop, filter)
        val bitmaps = mutableListOf<Bitmap?>()
        val output = BitmapOutput()
        output.setBitmapOutputCallback { bitmaps.add(it) }
        val probe = Probe()
        // lastRender is the filter here, so both outputs take frames from the same render.
        pipeline.addOutput(pipeline.lastRender, output)
        pipeline.addOutput(filter, probe)

        pipeline.onDrawFrame(null)

        // The crop halves the width; the filter and the output take the size they are handed.
        assertEquals(1, bitmaps.size)
        // A 200x100 input cropped at x = 0.5 gives 100 wide, with the height left at 100.
        assertEquals(100, bitmaps[0]!!.width)
        assertEquals(100, bitmaps[0]!!.height)
        assertSame(filter, probe.received.single().second)
        assertNotEquals(0, filter.textureOut)
        assertEquals(filter.textureOut, probe.received.single().first)
        // Each render writes its own texture instead of handing on the one it received.
        assertNotEquals(crop.textureOut, filter.textureOut)

        // A new input size reaches the read-back on the next frame.
        input.setRenderSize(400, 300)
        pipeline.onDrawFrame(null)
        // 400x300 with the same crop gives 200x300.
        assertEquals(200, bitmaps[1]!!.width)
        assertEquals(300, bitmaps[1]!!.height)
    }

    @Test
    fun removingAFilterRelinksTheChainAndTellsTheListener() {
        val input = FBORender().apply { setRenderSize(64, 64) }
        val first = FilterRender()
        val second = FilterRender()
        val pipeline = pipeline(input, first, second)
        var changes = 0
        pipeline.setOnFilterRendersChangedListener { changes++ }
        // A target set outside the pipeline (as MultiInput does) outlives the relinking.
        val probe = Probe()
        // Added straight to the input, not through pipeline.addOutput.
        input.addTarget(probe)

        pipeline.removeRender(first)
        pipeline.onDrawFrame(null)

        // One removal gives exactly one callback.
        assertEquals(1, changes)
        assertEquals(listOf(second), pipeline.filterRenders)
        assertSame(second, pipeline.lastRender)
        // The input feeds the second filter now, and still its other target.
        assertTrue(input.targets.contains(second))
        assertTrue(input.targets.contains(probe))
        assertEquals(1, probe.received.size)
        // The removed filter no longer holds a texture.
        assertEquals(0, first.textureOut)
        assertNotEquals(0, second.textureOut)

        // Nothing is drawn while paused.
        pipeline.pauseRender()
        pipeline.onDrawFrame(null)
        // The count stays at 1, so the paused frame delivered nothing.
        assertEquals(1, probe.received.size)
    }

    @Test
    fun groupPassesFramesThroughItsMembersAndOutUnderItsOwnName() {
        val input = FBORender().apply { setRenderSize(32, 16) }
        val inner1 = FilterRender()
        val inner2 = FilterRender()
        // The inner chain is wired by hand: inner1 to inner2 to the group. The group takes frames
        // in at inner1 and sends them on from inner2.
        inner1.addTarget(inner2)
        val group = GroupFilterRender()
        inner2.addTarget(group)
        group.addInputRender(inner1)
        group.addOutputRender(inner2)
        val pipeline = pipeline(input, group)
        val probe = Probe()
        pipeline.addOutput(group, probe)

        pipeline.onDrawFrame(null)

        // The texture is inner2's, but the listener is told the group sent it.
        assertEquals(inner2.textureOut, probe.received.single().first)
        assertSame(group, probe.received.single().second)
        // The group takes the input's 32x16 size.
        assertEquals(32, group.width)
        assertEquals(16, group.height)
    }
}
