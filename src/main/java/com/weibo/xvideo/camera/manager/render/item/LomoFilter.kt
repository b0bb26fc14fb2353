package com.weibo.xvideo.camera.manager.render.item

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.WeiboLomo
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 107: FiltersFactory's WeiboLomo. */
class LomoFilter(context: Context) : PresetFilter(WeiboLomo(context))
