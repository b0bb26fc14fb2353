/*
 * A cursor page of music tags and music items, compared by value on those two lists.
 */
package com.weibo.xvideo.camera.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.camera.model.ItemInfo
import com.weibo.xvideo.camera.model.MusicTag
import java.io.Serializable
import java.util.ArrayList

class MusicTagListResponse : CursorPage(), Serializable {
    @SerializedName("tags")
    lateinit var tags: ArrayList<MusicTag>
    @SerializedName("musics")
    lateinit var musics: ArrayList<ItemInfo>

    /**
     * Only tags and musics are compared, so anything inherited from CursorPage plays no part in
     * equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MusicTagListResponse) return false

        if (tags != other.tags) return false
        if (musics != other.musics) return false

        return true
    }

    override fun hashCode(): Int {
        // Both lateinit lists are read here, so hashing an instance Gson has not filled throws
        // UninitializedPropertyAccessException.
        var result = tags.hashCode()
        result = 31 * result + musics.hashCode()
        return result
    }

    override fun toString(): String {
        return "MusicTagListResponse(tags=$tags, musics=$musics)"
    }


}
