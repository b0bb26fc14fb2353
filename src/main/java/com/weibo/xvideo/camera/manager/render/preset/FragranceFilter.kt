package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.WeiboAmber

/** Filter id 102: FiltersFactory's WeiboAmber. */
class FragranceFilter(context: Context) : PresetFilter(WeiboAmber(context))
