/*
 * Serializable discovery entry from Gson that holds an optional challenge, optional music and an
 * optional status list, plus the cursor for the next page.
 */
package com.weibo.xvideo.content.model

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.module.draft.VideoDraftMusic
import java.io.Serializable

data class Discovery(
    @SerializedName("next_cursor")
    var nextCursor: String = "0",
    @SerializedName("challenge")
    var challenge: Challenge?,
    @SerializedName("music")
    var music: VideoDraftMusic?,
    @SerializedName("statuses")
    var statuses: ArrayList<Status>?
): Serializable {
    /**
     * True whenever challenge is non-null, whatever music holds.
     */
    fun isChallenge(): Boolean {
        return challenge != null
    }
    companion object {
        private const val serialVersionUID = 42L
    }
}
