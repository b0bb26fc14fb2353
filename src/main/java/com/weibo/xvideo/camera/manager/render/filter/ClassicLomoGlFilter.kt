package com.weibo.xvideo.camera.manager.render.filter

import com.weibo.xvideo.camera.manager.render.renders.LomoRender

/** The filter of id 13 under the GlFilter callers' name: LomoRender (one shader). */
typealias ClassicLomoGlFilter = LomoRender
