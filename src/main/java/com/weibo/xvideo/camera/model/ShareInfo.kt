/*
 * Mutable share details, with every field nullable and null by default; Serializable.
 */
package com.weibo.xvideo.camera.model

import java.io.Serializable

class ShareInfo : Serializable {
    var title: String? = null
    var description: String? = null
    var coverUrl: String? = null
    var author: String? = null
    var link: String? = null

    companion object
}
