package com.weibo.xvideo.base.manager.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import com.weibo.xvideo.base.module.draft.VideoDraft

/**
 * 应用数据库
 * */
@Database(entities = [(VideoDraft::class)], version = 1)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates the body of this accessor; the draft table exists here only because
     * VideoDraft is listed in the entities at version 1.
     */
    abstract fun getVideoDraftDao(): VideoDraftDao

}
