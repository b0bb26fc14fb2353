package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Literature

/** Filter id 1: FiltersFactory's Literature. */
class LiteraryFilter(context: Context) : PresetFilter(Literature(context))
