package com.weibo.xvideo.camera.manager.render.item

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.WeiboBW
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter ids 205 and 211: FiltersFactory's WeiboBW. */
class FilmFilter(context: Context) : PresetFilter(WeiboBW(context))
