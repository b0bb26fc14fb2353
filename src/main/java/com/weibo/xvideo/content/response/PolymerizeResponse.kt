/*
 * Adds a nullable music entry, read from "music", to what StatusListBase carries.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.module.draft.VideoDraftMusic

class PolymerizeResponse(
    @SerializedName("music")
    val music: VideoDraftMusic? = null
) : StatusListBase()
