package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Fragrant

/** Filter id 27: FiltersFactory's Fragrant. */
class DocumentaryFilter(context: Context) : PresetFilter(Fragrant(context))
