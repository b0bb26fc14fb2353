package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Natural

/** Filter id 24: FiltersFactory's Natural. */
class SweetFilter(context: Context) : PresetFilter(Natural(context))
