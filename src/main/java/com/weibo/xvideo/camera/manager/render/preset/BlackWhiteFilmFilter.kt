package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Film

/** Filter id 16: FiltersFactory's Film. */
class BlackWhiteFilmFilter(context: Context) : PresetFilter(Film(context))
