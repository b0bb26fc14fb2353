package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.WeiboGrace

/** Filter id 202: FiltersFactory's WeiboGrace. */
class FreshFilter(context: Context) : PresetFilter(WeiboGrace(context))
