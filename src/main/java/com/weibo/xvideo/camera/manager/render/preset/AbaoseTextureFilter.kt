package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.BrightRed

/** Filter id 18: FiltersFactory's BrightRed. */
class AbaoseTextureFilter(context: Context) : PresetFilter(BrightRed(context))
