package com.weibo.xvideo.camera.manager.render

import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.data.entity.VideoEffect
import com.weibo.xvideo.camera.view.SequenceSeekBar

/**
 * The time effects of the edit screen. A time effect plays the whole clip forward or reversed
 * (effects); a filter effect draws a filter of the filter list over a span of the clip. Spans are
 * kept as SequenceSeekBar.SequenceExt: start and end on the clip's total length (ms), and the
 * filters. The editor's last result stays here as the History until release().
 */
object VideoEffectManager {

    /**
     * Filter effects use TYPE_EFFECT and the entries of effects use TYPE_TIME.
     */
    const val TYPE_EFFECT = 0
    const val TYPE_TIME = 1

    class History {
        /** The time effect chosen: effects[0] forward, effects[1] reversed. */
        var effect: VideoEffect? = null
        val sequences = ArrayList<SequenceSeekBar.SequenceExt>()
    }

    /** The time effects; the order is relied on (index 1 for a reversed draft). */
    val effects: List<VideoEffect> = listOf(
            VideoEffect(TYPE_TIME).apply { label = "正常" },
            VideoEffect(TYPE_TIME).apply { label = "倒放"; reverse = true })

    /**
     * One filter effect per filter of the list but Original, found by the filter's id; its level
     * is its place in the list (the colour of its spans on the seek bar).
     */
    val filterEffects: List<VideoEffect> by lazy {
        // Filters of type 0 are left out before indexing, so levels start at 0 with the first
        // other filter. [Original, A, B] gives A level 0 and B level 1.
        FiltersFactory.getFilters().filter { it.type != 0 }.mapIndexed { i, filter ->
            VideoEffect(TYPE_EFFECT).apply {
                this.filter = filter
                label = filter.name
                level = i
            }
        }
    }

    private var history: History? = null

    /**
     * Matches on the filter's type and returns the first hit; null when no listed filter has that
     * type.
     */
    fun findEffect(id: Int): VideoEffect? = filterEffects.firstOrNull { it.filter?.type == id }

    fun getEffect(id: Int): VideoEffect? = findEffect(id)

    /**
     * A new filter entry with the same fields and a fresh render of the same kind and level, so
     * each span draws with its own GL state.
     */
    fun cloneFilter(filter: Filter): Filter {
        val copy = Filter()
        copy.name = filter.name
        copy.path = filter.path
        copy.type = filter.type
        copy.index = filter.index
        // A null render stays null; otherwise the copy gets its own render and never shares the
        // original's.
        copy.render = filter.render?.let { FiltersFactory.copyRender(it) }
        return copy
    }

    /**
     * The span as a sequence in the transcoder's unit (µs), with cloned filters, so a transcode
     * does not share renders with the preview.
     */
    fun buildSequence(ext: SequenceSeekBar.SequenceExt): SequenceSeekBar.SequenceExt {
        val sequence = SequenceSeekBar.SequenceExt()
        sequence.start = ext.start
        sequence.end = ext.end
        sequence.total = ext.total
        sequence.reverse = ext.reverse
        sequence.level = ext.level
        // ms to µs: a span of 1500..4000 ms becomes 1,500,000..4,000,000 µs, with a duration of
        // 2,500,000.
        sequence.startTime = ext.start * 1000
        sequence.endTime = ext.end * 1000
        sequence.duration = sequence.endTime - sequence.startTime
        // Appends clones to the new sequence's list; ext's filters and their renders are left
        // untouched.
        ext.filters.mapTo(sequence.filters) { cloneFilter(it) }
        return sequence
    }

    fun getHistory(): History? = history

    /**
     * Replaces the stored history and does not merge with it.
     */
    fun setHistory(history: History?) {
        this.history = history
    }

    fun release() {
        history = null
    }
}
