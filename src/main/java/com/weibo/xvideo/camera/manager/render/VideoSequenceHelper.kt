package com.weibo.xvideo.camera.manager.render

import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.render.extra.GroupFilterRender
import com.weibo.xvideo.camera.data.entity.Filter

/**
 * The time effects of a video as sequences (a time span, µs, and the filters drawn in it); a
 * player or transcoder asks for the sequence at each frame and draws its render.
 */
class VideoSequenceHelper {

    open class Sequence {
        var startTime: Long = 0
        var duration: Long = 0
        var endTime: Long = 0
        val filters = mutableListOf<Filter>()
    }

    var sequences: List<Sequence> = emptyList()
        set(value) {
            // Clearing the cache and current stops renders built for the old sequences from being
            // returned for the new ones.
            field = value
            renders.clear()
            current = null
        }

    private val renders = HashMap<Sequence, FilterRender?>()
    private var current: Sequence? = null

    /**
     * The sequence at time (µs), or null. Where sequences overlap the later one wins, so timed
     * effects show over a whole-clip sequence listed before them.
     */
    fun getSequenceAt(time: Long): Sequence? {
        // Spans are half-open: a time equal to endTime is outside. This also sets current, which
        // getRender reads, so call it first.
        current = sequences.lastOrNull { time >= it.startTime && time < it.endTime }
        return current
    }

    fun getSequence(time: Long): Sequence? = getSequenceAt(time)

    /**
     * The render of the sequence found last: its filter's render, or its filters' renders chained
     * in one group; null outside every sequence.
     */
    fun getRender(): FilterRender? {
        val sequence = current ?: return null
        // The render is cached per sequence object. getOrPut treats a stored null as absent, so a
        // sequence with no renders is recomputed on every call.
        return renders.getOrPut(sequence) {
            val list = sequence.filters.mapNotNull { it.render }
            if (list.size <= 1) {
                list.firstOrNull()
            } else {
                GroupFilterRender().apply {
                    addInputRender(list.first())
                    // Each render feeds the next: with three renders, 0 -> 1 -> 2 -> group output.
                    for (i in 0 until list.size - 1) {
                        list[i].addTarget(list[i + 1])
                        addRender(list[i])
                    }
                    list.last().addTarget(this)
                    addOutputRender(list.last())
                }
            }
        }
    }

    val currentFilter: FilterRender?
        get() = getRender()
}
