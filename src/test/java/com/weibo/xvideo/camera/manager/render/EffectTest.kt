/*
 * Tests how effects are loaded and turned into render chains. readAsPropManagerDoes reads an
 * unzipped prop folder through EffectReader, using Gson with underscore naming. The resulting
 * Effect resolves its sound path and orders its sticker frames by frame number. EffectRender then
 * applies that effect as a chain of renders linked input to output, and nextEffect cycles through
 * its variants. A second test turns an EffectConfig of beauty strengths into an EffectFilterChain
 * of adjusted filters.
 */
package com.weibo.xvideo.camera.manager.render

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.camera.manager.render.beautify.BrightnessFilter
import com.weibo.xvideo.camera.manager.render.beautify.EyeEnlargeFilter
import com.weibo.xvideo.camera.manager.render.beautify.FaceSlimFilter
import com.weibo.xvideo.camera.manager.render.effect.Effect
import com.weibo.xvideo.camera.manager.render.effect.EffectConfig
import com.weibo.xvideo.camera.manager.render.effect.EffectFilterChain
import com.weibo.xvideo.camera.manager.render.effect.EffectReader
import com.weibo.xvideo.camera.manager.render.effect.EffectRender
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceBuffingRender
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceWhiteningRender
import com.weibo.xvideo.camera.manager.render.sticker.StickerRender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EffectTest {

    /**
     * Application context used for the cache folder and for building renders.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** An unzipped prop as PropManager leaves it: config.json, sticker frames, a sound. */
    private fun unzippedProp(): File {
        // The prop folder under the cache directory, created with its parents.
        val dir = File(context.cacheDir, "props/7").apply { mkdirs() }
        // count is 2. The type 0 entry has index -1 and, as the test shows, appears in every
        // variant. The sticker (index 0) and the type 3 entry (index 1) each appear only in their
        // own variant. A strength of 80 becomes progress 0.8.
        File(dir, "config.json").writeText("""
            {"count": 2, "audio": "bgm.mp3", "voice": {"tempo": 1.5, "pitch": 2},
             "filter": [
               {"type": 0, "strength": 80, "index": -1},
               {"type": 4, "index": 0, "face_count": 1, "src": "ears",
                "component": [{"type": 0, "width": 200, "height": 100, "length": 3, "duration": 300,
                               "faces": [{"x": 10, "y": 20, "id": 74}, {"x": 190, "y": 20, "id": 77}],
                               "trigger": 1, "action": 2}]},
               {"type": 3, "strength": 50, "index": 1}
             ]}""")
        // Folder named by the sticker's src, holding its frames.
        val frames = File(dir, "ears").apply { mkdirs() }
        // Written out of order so that name order (e_1, e_10, e_2) and frame order (1, 2, 10)
        // differ.
        listOf("e_10.png", "e_2.png", "e_1.png").forEach { File(frames, it).writeText("x") }
        return dir
    }

    private fun readAsPropManagerDoes(dir: File): Effect {
        // LOWER_CASE_WITH_UNDERSCORES lets JSON keys such as face_count fill camel-case fields.
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        // The folder path is passed with a trailing slash, and the lambda supplies the JSON
        // parsing.
        return EffectReader.read(context, dir.path + "/") { gson.fromJson(it, Effect::class.java) }
    }

    @Test
    fun appliedPropLoadsItsStickerFramesAndSoundAndCyclesItsVariants() {
        val dir = unzippedProp()
        val effect = readAsPropManagerDoes(dir)

        // The config names only bgm.mp3; the reader resolves it against the prop folder.
        assertEquals(File(dir, "bgm.mp3").path, effect.audio)
        assertEquals(1.5f, effect.voice!!.tempo)
        // filter[1] is the type 4 sticker entry, the second in the config.
        val sticker = effect.filter!![1]
        val component = sticker.component!!.single()
        assertEquals(74, component.faces!![0].id)
        assertEquals(2, component.action)
        // frames in frame order, not name order
        assertEquals(listOf("e_1.png", "e_2.png", "e_10.png").map { File(dir, "ears/$it").path },
                sticker.componentResourceMap!![component])

        // Until applyEffect runs, the chain has nothing to draw.
        val render = EffectRender(context)
        render.applyEffect(effect)
        var chain = render.allRenders
        assertEquals(listOf(FaceBuffingRender::class.java, StickerRender::class.java), chain.map { it.javaClass })
        // strength 80 / 100 = 0.8.
        assertEquals(0.8f, (chain[0] as IAdjustable).progress)
        // the group's input goes to the first render, the last one hands back to the group
        assertTrue((chain[0] as FaceBuffingRender).targets.contains(chain[1]))
        // The sticker is last in the chain, so its output goes back to the EffectRender group.
        assertTrue((chain[1] as StickerRender).targets.contains(render))

        // The second variant keeps the index -1 buffing and swaps the sticker for the type 3
        // whitening render.
        render.nextEffect()
        chain = render.allRenders
        assertEquals(listOf(FaceBuffingRender::class.java, FaceWhiteningRender::class.java), chain.map { it.javaClass })
        assertEquals(0.5f, (chain[1] as IAdjustable).progress)
        // With count 2, the third call wraps back to variant 0 and the sticker returns.
        render.nextEffect()
        assertEquals(StickerRender::class.java, render.allRenders[1].javaClass)
    }

    @Test
    fun beautyLevelsBecomeAChainOfAdjustedFilters() {
        // Types 0 to 3 map to buffing, eye enlarge, face slim and brightness. Type 9 produces no
        // filter, so only four are built.
        val config = Gson().fromJson("""
            {"filter": [{"type": 0, "strength": 60}, {"type": 1, "strength": 70},
                        {"type": 2, "strength": 30}, {"type": 3, "strength": 100},
                        {"type": 9, "strength": 100}]}""", EffectConfig::class.java)
        // Setting effect is what builds and links the filters.
        val chain = EffectFilterChain(context)
        chain.effect = config

        val filters = chain.filters
        assertEquals(listOf(FaceBuffingRender::class.java, EyeEnlargeFilter::class.java, FaceSlimFilter::class.java,
                BrightnessFilter::class.java), filters.map { it.javaClass })
        // Each strength is divided by 100: 60, 70, 30 and 100 give 0.6, 0.7, 0.3 and 1.
        assertEquals(listOf(0.6f, 0.7f, 0.3f, 1f), filters.map { (it as IAdjustable).progress })
        // each hands its frame to the next; the last to the chain
        assertTrue((filters[2] as FaceSlimFilter).targets.contains(filters[3]))
        assertTrue((filters[3] as BrightnessFilter).targets.contains(chain))
    }
}
