package com.weibo.xvideo.camera.manager.render.filter

import com.weibo.xvideo.camera.manager.render.renders.WeiboJapanRender

/** The filter of id 131 under the GlFilter callers' name: WeiboJapanRender (one shader). */
typealias JapaneseGlFilter = WeiboJapanRender
