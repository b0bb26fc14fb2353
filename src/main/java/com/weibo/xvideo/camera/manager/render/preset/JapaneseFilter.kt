package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Art

/** Filter id 12: FiltersFactory's Art. */
class JapaneseFilter(context: Context) : PresetFilter(Art(context))
