package com.weibo.xvideo.base.extend

object Flowables
