package com.weibo.xvideo.camera.manager.render.item

import com.weibo.xvideo.camera.manager.render.filters.Original
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 0: FiltersFactory's Original. */
class OriginalFilter : PresetFilter(Original())
