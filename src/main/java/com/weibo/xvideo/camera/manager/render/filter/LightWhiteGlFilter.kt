package com.weibo.xvideo.camera.manager.render.filter

import com.weibo.xvideo.camera.manager.render.renders.WeiboWhiteRender

/** The filter of id 201 under the GlFilter callers' name: WeiboWhiteRender (one shader). */
typealias LightWhiteGlFilter = WeiboWhiteRender
