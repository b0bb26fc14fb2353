package com.weibo.xvideo.camera.manager.render.item

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Pink
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 22: FiltersFactory's Pink. */
class SpringFilter(context: Context) : PresetFilter(Pink(context))
