package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Portrait

/** Filter id 11: FiltersFactory's Portrait. */
class ClassicLomoFilter(context: Context) : PresetFilter(Portrait(context))
