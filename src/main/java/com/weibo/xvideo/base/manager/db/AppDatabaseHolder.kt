/*
 * Lazily builds one Room database named "xvideo" on the first call and returns that same instance
 * afterwards; the application context is used so no Activity is held.
 */
package com.weibo.xvideo.base.manager.db

import android.arch.persistence.room.Room
import android.content.Context

object AppDatabaseHolder{
    private var database: AppDatabase? = null

    fun getDatabase(context: Context): AppDatabase{
        if (database == null) {
            synchronized(AppDatabaseHolder::class.java) {
                if (database == null) {
                    database = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "xvideo").build()
                }
            }
        }
        return database!!
    }
}
