package com.weibo.xvideo.camera.manager.render.item

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Retro
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 4: FiltersFactory's Retro. */
class SepiaFilter(context: Context) : PresetFilter(Retro(context))
