package com.weibo.xvideo.camera.manager.render.filter.lut

import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

/** The 144-level lookup filter under the GlFilter callers' name: LookupRender (same shader). */
typealias LutFilter = LookupRender
