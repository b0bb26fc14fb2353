package com.weibo.xvideo.camera.manager.render.item

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.WeiboMoon
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 106: FiltersFactory's WeiboMoon. */
class NoirFilter(context: Context) : PresetFilter(WeiboMoon(context))
