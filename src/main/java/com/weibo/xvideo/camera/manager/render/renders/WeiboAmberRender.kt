package com.weibo.xvideo.camera.manager.render.renders

import com.weibo.xvideo.camera.manager.render.filter.AmberFilter

/** 微博琥珀滤镜 (id 102): the same shader and textures as AmberFilter, under A's name. */
typealias WeiboAmberRender = AmberFilter
