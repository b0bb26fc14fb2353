package com.weibo.xvideo.camera.manager.render.preset

import android.content.Context
import com.weibo.xvideo.camera.manager.render.filters.Texture

/** Filter id 7: FiltersFactory's Texture. */
class TextureFilter(context: Context) : PresetFilter(Texture(context))
