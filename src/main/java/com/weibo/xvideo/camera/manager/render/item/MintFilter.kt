package com.weibo.xvideo.camera.manager.render.item

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.WeiboDelicious
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 203: FiltersFactory's WeiboDelicious. */
class MintFilter(context: Context) : PresetFilter(WeiboDelicious(context))
