/*
 * Declares the Room queries on the video_draft table that AppDatabase exposes as videoDraftDao,
 * and Room generates their bodies. Every list query returns the most recently updated drafts
 * first. Both insert forms replace a row whose key already exists rather than failing.
 */
package com.weibo.xvideo.base.manager.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.weibo.xvideo.base.module.draft.VideoDraft

/**
 * 草稿
 * */
@Dao
interface VideoDraftDao{
    @Query("SELECT * FROM video_draft WHERE id = :id")
    fun query(id: Long): VideoDraft

    @Query("SELECT * FROM video_draft WHERE uid = :userId ORDER BY update_time DESC")
    fun queryByUid(userId: String): List<VideoDraft>

    @Query("SELECT * FROM video_draft ORDER BY update_time DESC")
    fun queryAll(): List<VideoDraft>

    @Update
    fun update(draft: VideoDraft)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(draft: VideoDraft): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg drafts: VideoDraft): LongArray

    @Delete
    fun delete(vararg drafts: VideoDraft)

    /**
     * Removes a draft by its id alone, so the caller does not need a loaded entity.
     */
    @Query("DELETE FROM video_draft WHERE id = :id")
    fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM video_draft")
    fun count(): Int

    @Query("SELECT COUNT(*) FROM video_draft WHERE uid = :userId")
    fun count(userId: String): Int

    @Query("DELETE FROM video_draft")
    fun clear()

    /**
     * Pages through all drafts, not just one user's: offset 20 with count 10 skips the 20 newest
     * rows and returns up to the next 10.
     */
    @Query("SELECT * FROM video_draft ORDER BY update_time DESC LIMIT :count OFFSET :offset")
    fun queryPage(offset: Int, count: Int): List<VideoDraft>
}
