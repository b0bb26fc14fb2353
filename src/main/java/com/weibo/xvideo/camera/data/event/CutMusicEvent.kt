/*
 * Immutable event holding a music entity, the path of its cut audio and whether the cut started
 * from the camera, with equality, hash and text built from all three fields.
 */
package com.weibo.xvideo.camera.data.event

import com.weibo.xvideo.base.data.entity.Music

class CutMusicEvent(private val mMusic: Music, private val mCutMusicPath: String, private val mIsFromCamera: Boolean) {

    fun getMusic(): Music {
        return mMusic
    }

    fun getCutMusicPath(): String {
        return mCutMusicPath
    }

    fun isFromCamera(): Boolean {
        return mIsFromCamera
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CutMusicEvent) return false

        val that = other as CutMusicEvent?

        return if (mMusic != that!!.mMusic) false
        else if (mCutMusicPath != that.mCutMusicPath) false
        else mIsFromCamera == that.mIsFromCamera
    }

    /**
     * Folds the fields with multiplier 31, and a true flag adds 1, so two events that differ only
     * in the flag have hashes exactly one apart.
     */
    override fun hashCode(): Int {
        var result = mMusic.hashCode()
        result = 31 * result + mCutMusicPath.hashCode()
        result = 31 * result + if (mIsFromCamera) 1 else 0
        return result
    }

    override fun toString(): String {
        return "CutMusicEvent(mMusic=$mMusic, mCutMusicPath=$mCutMusicPath, mIsFromCamera=$mIsFromCamera)"
    }

}
