package com.weibo.xvideo.camera.manager.render.item

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Summer
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 5: FiltersFactory's Summer. */
class CoolFilter(context: Context) : PresetFilter(Summer(context))
