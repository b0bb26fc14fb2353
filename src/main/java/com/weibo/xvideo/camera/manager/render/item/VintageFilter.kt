package com.weibo.xvideo.camera.manager.render.item

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.SoftLight
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 21: FiltersFactory's SoftLight. */
class VintageFilter(context: Context) : PresetFilter(SoftLight(context))
