package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.WeiboFading

/** Filter id 189: FiltersFactory's WeiboFading. */
class FreshnessFilter(context: Context) : PresetFilter(WeiboFading(context))
