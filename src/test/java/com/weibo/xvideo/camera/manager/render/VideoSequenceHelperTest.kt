/*
 * Checks which sequence the helper picks at a time in microseconds and which render it then gives.
 * A timed sequence listed after the whole-clip one takes over inside its range. Its two filters
 * come back as one group render, with the first feeding the second, and a repeated call returns
 * that same group. Outside every range the render is null. Since getRender takes no time, each
 * render is asked for after getSequenceAt has been called for the moment in question.
 */
package com.weibo.xvideo.camera.manager.render

import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.render.extra.GroupFilterRender
import com.weibo.xvideo.camera.data.entity.Filter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The time effects at each frame (µs): a timed sequence shows over the whole-clip one listed
 * before it, its filters chained in one render.
 */
@RunWith(RobolectricTestRunner::class)
class VideoSequenceHelperTest {

    /**
     * Builds a sequence from start to end, with its duration as their difference, and one filter
     * per given render in the given order; 2_000_000 to 4_000_000 gives a duration of 2_000_000.
     */
    private fun sequence(start: Long, end: Long, vararg renders: FilterRender) = VideoSequenceHelper.Sequence().apply {
        startTime = start
        endTime = end
        duration = end - start
        renders.forEach { r -> filters.add(Filter().apply { render = r }) }
    }

    @Test
    fun theLaterSequenceWinsAndItsFiltersAreChained() {
        val watermark = FilterRender()
        val slow = FilterRender()
        val shake = FilterRender()
        val whole = sequence(0, 10_000_000, watermark)
        val timed = sequence(2_000_000, 4_000_000, slow, shake)
        val helper = VideoSequenceHelper().apply { sequences = listOf(whole, timed) }

        // 3_000_000 lies inside both ranges, and timed, listed second, is the one returned.
        assertSame(timed, helper.getSequenceAt(3_000_000))
        val group = helper.getRender() as GroupFilterRender
        assertEquals(listOf(slow, shake), group.allRenders)
        // The group links its members in list order, so slow's only target is shake.
        assertEquals(listOf(shake), slow.targets)
        // A second call with no new time gives back the same group object, not a new one.
        assertSame(group, helper.getRender())

        // 4_000_000 is timed's end and already falls outside it, so the end is exclusive and whole
        // covers this frame.
        assertSame(whole, helper.getSequenceAt(4_000_000))
        // With a single filter, the render is that filter's own render, with no group around it.
        assertSame(watermark, helper.getRender())
        // 10_000_000 is whole's end, so no sequence covers it and the render below is null.
        assertNull(helper.getSequenceAt(10_000_000))
        assertNull(helper.getRender())
    }
}
