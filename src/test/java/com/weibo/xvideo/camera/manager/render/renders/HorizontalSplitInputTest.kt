/*
 * Drives HorizontalSplitInput directly, with no GL surface. One test feeds a 720x640 frame through
 * two 360x640 crop halves, then checks the route the frame took and the joined size. The other
 * test checks that a new surface restarts both halves' renders.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.graphics.RectF
import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.lib.render.extra.CropRender
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The framed render: a frame split into two 360x640 halves, the left one filtered, joined again. */
@RunWith(RobolectricTestRunner::class)
class HorizontalSplitInputTest {

    /**
     * Notes each texture's producer before handing it to super, so a test can see who fed it.
     */
    class Filter : FBORender() {
        val producers = mutableListOf<GLRender>()

        override fun onTextureAcceptable(textureId: Int, producer: GLRender) {
            producers += producer
            super.onTextureAcceptable(textureId, producer)
        }
    }

    @Test
    fun eachHalfGoesThroughItsOwnPipelineAndTheOutputIsBothSideBySide() {
        val halves = listOf(RectF(0f, 0f, 0.5f, 1f), RectF(0.5f, 0f, 1f, 1f)).map {
            CropRender().apply { cropRect = it; setSize(360, 640) }
        }
        val split = HorizontalSplitInput(halves)
        val filter = Filter()
        split.renderPipelines[0].addRender(filter)
        val output = Filter()
        split.addTarget(output)

        // Texture 1 from a 720x640 producer: each crop is sized 360x640, so the split's width is
        // 360 + 360 = 720 and its height max(640, 640) = 640.
        split.onTextureAcceptable(1, GLRender().apply { setRenderSize(720, 640) })

        // The filter added to pipeline 0 hears only from the left crop; nothing from pipeline 1
        // reaches it.
        assertEquals(listOf<GLRender>(halves[0]), filter.producers)
        assertEquals(listOf<GLRender>(split), output.producers)
        assertEquals(listOf(720, 640), listOf(output.width, output.height))
        assertEquals(listOf(360, 640), listOf(halves[1].width, halves[1].height))
    }

    @Test
    fun aNewGlContextStartsTheHalvesRendersAgainToo() {
        val started = mutableListOf<GLRender>()
        val halves = List(2) {
            object : FBORender() {
                override fun reInitialize() {
                    started += this
                    super.reInitialize()
                }
            }
        }
        val split = HorizontalSplitInput(halves)
        // The split is the root of a new pipeline. Creating that surface must reach the split's
        // reInitialize, which in turn restarts each inner pipeline, so the halves start in list
        // order.
        RenderPipeline().apply { addRootRender(split) }.onSurfaceCreated(null, null)
        assertEquals(halves, started)
    }
}
