package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Warm

/** Filter ids 8 and 212: FiltersFactory's Warm. */
class WarmFilter(context: Context) : PresetFilter(Warm(context))
