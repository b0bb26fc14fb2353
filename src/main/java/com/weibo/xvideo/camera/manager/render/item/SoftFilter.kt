package com.weibo.xvideo.camera.manager.render.item

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Nostalgia
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 9: FiltersFactory's Nostalgia. */
class SoftFilter(context: Context) : PresetFilter(Nostalgia(context))
