package com.weibo.xvideo.base.data.entity

/**
 * The material pack under the name the prop screens use.
 */
typealias Prop = MaterialPack
