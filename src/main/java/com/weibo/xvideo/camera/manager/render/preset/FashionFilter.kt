package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Fashion

/** Filter id 3: FiltersFactory's Fashion. */
class FashionFilter(context: Context) : PresetFilter(Fashion(context))
