package com.weibo.xvideo.camera.manager.render.renders

import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.glcore.RenderPipeline
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The framed preview: the camera's and the sample's pipelines side by side. */
@RunWith(RobolectricTestRunner::class)
class HorizontalMultiInputTest {

    /**
     * Records which render fed it, one entry per frame received.
     */
    class Output : FBORender() {
        val producers = mutableListOf<GLRender>()

        override fun onTextureAcceptable(textureId: Int, producer: GLRender) {
            producers += producer
            super.onTextureAcceptable(textureId, producer)
        }
    }

    @Test
    fun eachHalfShowsTheMiddleOfItsSourceAtTheAspectOfTheFirst() {
        // the same aspect: all of it
        assertArrayEquals(floatArrayOf(0f, 0f, 1f, 1f), HorizontalMultiInput.crop(720, 1280, 360, 640), 1e-6f)
        // a landscape sample in a portrait half: the middle 9:16 of its width
        val r = (9f / 16) / (16f / 9)
        assertArrayEquals(floatArrayOf((1 - r) / 2, 0f, r, 1f), HorizontalMultiInput.crop(1280, 720, 720, 1280), 1e-6f)
        // a square sample: the middle 9/16 of its width
        assertArrayEquals(floatArrayOf(7f / 32, 0f, 9f / 16, 1f), HorizontalMultiInput.crop(500, 500, 720, 1280), 1e-6f)
        // a sample taller than the half: the middle of its height
        assertArrayEquals(floatArrayOf(0f, 0.25f, 1f, 0.5f), HorizontalMultiInput.crop(720, 2560, 360, 640), 1e-6f)
    }

    @Test
    fun bothSourcesDrawThroughTheirPipelinesAndAreJoinedOnceStarted() {
        val multi = HorizontalMultiInput()
        val sources = listOf(720 to 1280, 1280 to 720).map { (w, h) -> FBORender().apply { setRenderSize(w, h) } }
        val filter = Output()
        // Each source is the root of its own started pipeline, camera first.
        sources.forEach { s -> multi.renderPipelines.add(RenderPipeline().apply { addRootRender(s); startRender() }) }
        // Only the camera's pipeline gets the filter.
        multi.renderPipelines[0].addRender(filter)
        val output = Output()
        val pipeline = RenderPipeline().apply { addRootRender(multi); addRender(output); startRender() }

        // Before start() the sources' pipelines still draw, but the joined output gets nothing.
        pipeline.onDrawFrame(null)
        // the camera's filter got its frame; nothing joined before the sample is prepared
        assertEquals(listOf<GLRender>(sources[0]), filter.producers)
        assertEquals(emptyList<GLRender>(), output.producers)

        multi.start()
        pipeline.onDrawFrame(null)
        assertEquals(listOf<GLRender>(multi), output.producers)
        // Two halves at the first source's 720x1280, side by side, give 1440x1280.
        assertEquals(listOf(1440, 1280), listOf(output.width, output.height))
    }
}
