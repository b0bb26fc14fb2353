/*
 * Copies a Filter's fields into the MediaClip fields once, at construction. The renderer is the
 * same object as filter.render, not a copy, while later reassignments of the Filter's fields do
 * not reach the clip.
 */
package com.weibo.xvideo.camera.manager.render.preset

import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.model.MediaClip

/**
 * A built-in filter as a MediaClip list entry: the filter of the same id in FiltersFactory
 * (name, icon, colour, render).
 * The id decides which filter an entry is, as in drafts and the server list.
 */
open class PresetFilter(filter: Filter) : MediaClip() {

    init {
        name = filter.name
        path = filter.path
        // The clip's colour takes the filter's index, and its id takes the filter's type.
        color = filter.index
        id = filter.type
        renderer = filter.render
    }
}
