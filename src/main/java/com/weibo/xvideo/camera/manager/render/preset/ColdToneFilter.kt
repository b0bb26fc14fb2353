package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Treasure

/** Filter id 19: FiltersFactory's Treasure. */
class ColdToneFilter(context: Context) : PresetFilter(Treasure(context))
