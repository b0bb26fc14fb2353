package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Drama

/** Filter id 15: FiltersFactory's Drama. */
class BlackWhiteMovieFilter(context: Context) : PresetFilter(Drama(context))
