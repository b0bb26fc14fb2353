package com.weibo.xvideo.camera.manager.render.filter

import com.weibo.xvideo.camera.manager.render.renders.WeiboMoonRender

/** The filter of id 106 under the GlFilter callers' name: WeiboMoonRender (one shader). */
typealias MoonlightGlFilter = WeiboMoonRender
