package com.weibo.xvideo.camera.manager.render.item

import com.weibo.xvideo.camera.manager.render.filters.Food
import com.weibo.xvideo.camera.manager.render.preset.PresetFilter

/** Filter id 10: FiltersFactory's Food. */
class FoodFilter : PresetFilter(Food())
