package com.weibo.xvideo.camera.manager.render.filter

import com.weibo.xvideo.camera.manager.render.renders.WeiboBWRender

/** The filter of id 205,211 under the GlFilter callers' name: WeiboBWRender (one shader). */
typealias BlackWhiteGlFilter = WeiboBWRender
