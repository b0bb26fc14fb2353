package com.weibo.xvideo.camera.manager.render.filter

import com.weibo.xvideo.camera.manager.render.renders.FilmRender

/** The filter of id 16 under the GlFilter callers' name: FilmRender (one shader). */
typealias BlackWhiteMovieGlFilter = FilmRender
