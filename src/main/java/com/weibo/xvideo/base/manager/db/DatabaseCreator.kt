/*
 * Lazily builds one Room database named "xvideo" from the application context and returns that
 * same instance on every later call.
 */
package com.weibo.xvideo.base.manager.db

import android.arch.persistence.room.Room
import android.content.Context

object DatabaseCreator {
    private var database: AppDatabase? = null

    fun getDatabase(context: Context): AppDatabase {
        if (database == null) {
            synchronized(DatabaseCreator::class.java) {
                // The second check inside the lock stops two threads that both saw null from
                // building two databases.
                if (database == null) {
                    database = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "xvideo").build()
                }
            }
        }
        return database!!
    }
}
