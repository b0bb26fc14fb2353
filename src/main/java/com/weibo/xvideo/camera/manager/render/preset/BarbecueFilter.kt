package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Romantic

/** Filter id 28: FiltersFactory's Romantic. */
class BarbecueFilter(context: Context) : PresetFilter(Romantic(context))
