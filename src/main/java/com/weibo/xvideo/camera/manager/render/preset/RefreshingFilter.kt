package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Cartridge

/** Filter id 17: FiltersFactory's Cartridge. */
class RefreshingFilter(context: Context) : PresetFilter(Cartridge(context))
