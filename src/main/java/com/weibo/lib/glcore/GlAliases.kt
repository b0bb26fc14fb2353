package com.weibo.lib.glcore

/** The renderer type under the name the AFIP-style callers use. */
typealias GlRenderer2 = GLRender

/** The filter type under the name the AFIP-style callers use. */
typealias GlFilter = FilterRender
