package com.weibo.xvideo.camera.manager.render.item

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Lomo
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 13: FiltersFactory's Lomo. */
class PastelFilter(context: Context) : PresetFilter(Lomo(context))
