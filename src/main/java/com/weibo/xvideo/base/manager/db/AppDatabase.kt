package com.weibo.xvideo.base.manager.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import com.weibo.xvideo.base.module.draft.VideoDraft
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 应用数据库
 * */
@Database(entities = [(VideoDraft::class)], version = 1)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates the body of this accessor; the draft table exists here only because
     * VideoDraft is listed in the entities at version 1.
     */
    abstract val videoDraftDao: VideoDraftDao

    /**
     * Runs a database task off the calling thread; tasks run one at a time, in order.
     */
    fun execute(task: Runnable): Future<*> = EXECUTOR.submit(task)

    fun <T> execute(task: Callable<T>): Future<T> = EXECUTOR.submit(task)

    companion object {
        private val EXECUTOR = Executors.newSingleThreadExecutor()
    }
}
