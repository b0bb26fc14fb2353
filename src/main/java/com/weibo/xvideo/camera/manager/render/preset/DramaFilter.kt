package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Barbecue

/** Filter id 26: FiltersFactory's Barbecue. */
class DramaFilter(context: Context) : PresetFilter(Barbecue(context))
