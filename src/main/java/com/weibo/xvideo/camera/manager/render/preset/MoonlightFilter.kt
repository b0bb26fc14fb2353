package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.WeiboFilm

/** Filter id 112: FiltersFactory's WeiboFilm. */
class MoonlightFilter(context: Context) : PresetFilter(WeiboFilm(context))
