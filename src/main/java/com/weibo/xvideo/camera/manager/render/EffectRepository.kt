/*
 * Holds two lists built from VideoEffectManager and the current effectChain, which clear() resets.
 * tracks is built eagerly when the object is first touched. effectTracks is built lazily on first
 * use, and each of its entries gets a new filter from FilterManager. findTrack looks entries up by
 * that filter's id, and copyClip duplicates an entry with its own renderer, so two users never
 * share one.
 */
package com.weibo.xvideo.camera.manager.render

import com.weibo.xvideo.camera.model.MediaClip
import com.weibo.xvideo.camera.model.TrackItem
import com.weibo.xvideo.camera.view.SequenceSeekBar

/**
 * VideoEffectManager under the names the MediaClip callers use: its effects as TrackItems (label,
 * index = level, selected = reversed, clip = the list entry of the filter, or the name of a time
 * track), the editor's result as the effectChain.
 */
object EffectRepository {

    /**
     * One editing result: the chosen time track plus the segments marked on the seek bar.
     */
    class FilterChain {
        /** The time track chosen: tracks[0] forward, tracks[1] reversed. */
        var track: TrackItem? = null
        val segments = ArrayList<SequenceSeekBar.Segment>()
    }

    var effectChain: FilterChain? = null

    val tracks: List<TrackItem> = VideoEffectManager.effects.map {
        TrackItem(it.type).apply {
            label = it.label
            selected = it.reverse
            clip = MediaClip().apply { name = it.label }
        }
    }

    /**
     * Built once, on first access; each effect must carry a filter, or the non-null assertion
     * below throws.
     */
    val effectTracks: List<TrackItem> by lazy {
        VideoEffectManager.filterEffects.map {
            TrackItem(it.type).apply {
                label = it.label
                index = it.level
                clip = FilterManager.createFilter(it.filter!!.type)
            }
        }
    }

    /**
     * The first entry whose clip id matches, or null when none does or effectTracks is empty.
     */
    fun findTrack(id: Int): TrackItem? = effectTracks.firstOrNull { it.clip?.id == id }

    fun findEffect(id: Int): TrackItem? = findTrack(id)

    /** The same entry with a fresh renderer of the same kind and level. */
    fun copyClip(clip: MediaClip): MediaClip {
        val copy = MediaClip()
        copy.name = clip.name
        copy.path = clip.path
        copy.color = clip.color
        copy.id = clip.id
        // copyFilter gives the copy its own renderer; a clip with no renderer gets none.
        copy.renderer = clip.renderer?.let { FilterManager.copyFilter(it) }
        return copy
    }

    /**
     * Only the chosen chain is dropped; tracks and effectTracks stay built.
     */
    fun clear() {
        effectChain = null
    }
}
