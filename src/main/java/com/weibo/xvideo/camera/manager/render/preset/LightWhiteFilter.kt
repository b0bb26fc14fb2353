package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.WeiboJapan

/** Filter id 131: FiltersFactory's WeiboJapan. */
class LightWhiteFilter(context: Context) : PresetFilter(WeiboJapan(context))
