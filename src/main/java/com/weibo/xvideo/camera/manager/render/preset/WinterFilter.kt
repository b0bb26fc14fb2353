package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Winter

/** Filter id 6: FiltersFactory's Winter. */
class WinterFilter(context: Context) : PresetFilter(Winter(context))
