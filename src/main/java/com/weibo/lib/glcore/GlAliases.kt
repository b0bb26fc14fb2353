package com.weibo.lib.glcore

/** The filter type under the name the AFIP-style callers use. */
typealias GlFilter = FilterRender
