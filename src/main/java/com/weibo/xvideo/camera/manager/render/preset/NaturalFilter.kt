package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Sweet

/** Filter id 23: FiltersFactory's Sweet. */
class NaturalFilter(context: Context) : PresetFilter(Sweet(context))
