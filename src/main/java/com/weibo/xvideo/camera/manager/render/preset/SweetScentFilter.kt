package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Beautiful

/** Filter id 25: FiltersFactory's Beautiful. */
class SweetScentFilter(context: Context) : PresetFilter(Beautiful(context))
