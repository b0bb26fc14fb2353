package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.WeiboWhite

/** Filter id 201: FiltersFactory's WeiboWhite. */
class DeliciousFilter(context: Context) : PresetFilter(WeiboWhite(context))
