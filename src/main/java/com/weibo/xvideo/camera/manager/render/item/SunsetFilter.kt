package com.weibo.xvideo.camera.manager.render.item

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Moonlight
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 20: FiltersFactory's Moonlight. */
class SunsetFilter(context: Context) : PresetFilter(Moonlight(context))
