package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Fresh

/** Filter id 29: FiltersFactory's Fresh. */
class BlackWhiteFilter(context: Context) : PresetFilter(Fresh(context))
