package com.weibo.xvideo.camera.manager.render.filter

import com.weibo.xvideo.camera.manager.render.renders.FoodRender

/** The filter of id 10 under the GlFilter callers' name: FoodRender (one shader). */
typealias FoodGlFilter = FoodRender
