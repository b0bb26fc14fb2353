package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Japan

/** Filter id 2: FiltersFactory's Japan. */
class ClassicJapaneseFilter(context: Context) : PresetFilter(Japan(context))
