package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Documentary

/** Filter id 14: FiltersFactory's Documentary. */
class ArtFilter(context: Context) : PresetFilter(Documentary(context))
