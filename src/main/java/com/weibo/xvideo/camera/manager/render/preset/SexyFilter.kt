package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.WeiboMint

/** Filter id 204: FiltersFactory's WeiboMint. */
class SexyFilter(context: Context) : PresetFilter(WeiboMint(context))
