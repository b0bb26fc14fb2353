/*
 * Holds counts of new notices, which Gson reads from JSON keys into mutable fields. The helper
 * methods derive a total and two flags, and reset sets every counter back to zero in place.
 */
package com.weibo.xvideo.base.data.entity

import com.google.gson.annotations.SerializedName

/**
 * @property likeNum 新增点赞数
 * @property fansNum 新增粉丝数
 * @property interactNum 新增互动数
 * @property pushNum 新增推荐数
 */
data class NoticeNumber(
    @SerializedName("new_like_num") var likeNum: Int = 0,
    @SerializedName("new_follower_num") var fansNum: Int = 0,
    @SerializedName("new_comment_num") var interactNum: Int = 0,
    @SerializedName("new_push_num") var pushNum: Int = 0,
    @SerializedName("new_following_streaming_num") var focusStreamNum: Int = 0
) {
    /**
     * Adds only likes, fans and interactions. pushNum and focusStreamNum are left out, so like 2,
     * fans 1, interact 0 and push 5 gives 3.
     */
    fun getTotalCount(): Int {
        return likeNum + fansNum + interactNum
    }

    /**
     * Is true only when push is the sole positive count. For example, push 3 with everything else
     * 0 gives true.
     */
    fun hasOnlyPushNew(): Boolean {
        return likeNum <= 0 && fansNum <= 0 && interactNum <= 0 && pushNum > 0
    }

    fun hasFocusStreamNew(): Boolean {
        return focusStreamNum > 0
    }

    fun reset() {
        likeNum = 0
        fansNum = 0
        interactNum = 0
        pushNum = 0
        focusStreamNum = 0
    }
}
