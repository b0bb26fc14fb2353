/*
 * Tests time-ranged video effects. An effect found by id is placed on part of a clip as a
 * SequenceExt, with the span in ms. It is then kept in VideoEffectManager's history together with
 * a reversing effect. buildSequence turns the span into a µs sequence with its own renders, and
 * VideoSequenceHelper finds the sequence covering a time. EffectRepository gives the same lookups
 * under other names, and release clears the history.
 */
package com.weibo.xvideo.camera.manager.render

import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.camera.view.SequenceSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeEffectTest {

    @Test
    fun timedEffectsOnAClip() {
        // the editor puts a filter effect on 1 s..3 s of a 5 s clip, played reversed
        val effect = VideoEffectManager.findEffect(131)!!
        assertEquals("日系", effect.label)
        // Times in ms. The cloned filter gives the span a render of its own, separate from the
        // shared effect.
        val span = SequenceSeekBar.SequenceExt().apply {
            start = 1000; end = 3000; total = 5000; level = effect.level
            filters.add(VideoEffectManager.cloneFilter(effect.filter!!))
        }
        val history = VideoEffectManager.History().apply {
            // effects[1] is the reversing effect, as checked just below.
            this.effect = VideoEffectManager.effects[1]
            sequences.add(span)
        }
        VideoEffectManager.setHistory(history)
        assertTrue(VideoEffectManager.getHistory()!!.effect!!.reverse)

        // the transcode gets its own renders, in µs
        val sequence = VideoEffectManager.buildSequence(span)
        assertEquals(1_000_000L, sequence.startTime)
        assertEquals(2_000_000L, sequence.duration)
        // Same render class but a new instance, so the transcode does not share the editor's
        // render.
        assertNotSame(span.filters[0].render, sequence.filters[0].render)
        assertSame(span.filters[0].render!!.javaClass, sequence.filters[0].render!!.javaClass)

        val helper = VideoSequenceHelper()
        helper.sequences = listOf(sequence)
        // 500_000 µs falls before the 1 s start, so no sequence covers it.
        assertNull(helper.getSequenceAt(500_000))
        assertSame(sequence, helper.getSequenceAt(2_000_000))
        // After the lookup that found the sequence, getRender returns that sequence's render.
        assertSame(sequence.filters[0].render, helper.getRender())

        // the other names
        assertEquals("日系", EffectRepository.findEffect(131)!!.label)
        assertTrue(EffectRepository.tracks[1].selected)
        val clip = EffectRepository.findTrack(131)!!.clip!!
        (clip.renderer as IAdjustable).adjust(0.5f)
        // The copy keeps the progress the original clip was adjusted to.
        assertEquals(0.5f, (EffectRepository.copyClip(clip).renderer as IAdjustable).progress)

        // release leaves no history behind.
        VideoEffectManager.release()
        assertNull(VideoEffectManager.getHistory())
    }
}
