/*
 * Stores, loads and deletes video drafts through the videoDraftDao of the database from
 * AppDatabaseHolder. Writes go through small Runnable or Callable tasks handed to
 * database.execute, while count, queryPage and clearAll call the dao directly. Before each insert
 * or update, packExtra writes the whole draft into its extra column as JSON, and queryPage
 * reverses this with unpackExtra. Only save waits for its task; the other writes return without
 * looking at what execute gives back.
 */
package com.weibo.xvideo.base.module.draft

import android.text.TextUtils
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.base.manager.db.AppDatabase
import com.weibo.xvideo.base.manager.db.AppDatabaseHolder
import com.weibo.xvideo.base.util.CommonUtils
import java.util.concurrent.Callable

object VideoDraftManager {
    /**
     * Writes the generated row id back into the draft, so the same object is treated as saved
     * afterwards.
     */
    private class InsertTask(
        private val draft: VideoDraft,
        private val database: AppDatabase
    ) : Runnable {
        override fun run() {
            draft.draftId = database.videoDraftDao.insert(draft)
        }
    }

    private class UpdateTask(
            private val database: AppDatabase,
            private val draft: VideoDraft
    ) : Runnable {
        override fun run() {
            database.videoDraftDao.update(draft)
        }
    }

    /**
     * Returns the new id instead of setting it, so save can read it from the result of execute.
     */
    private class InsertCallable(
            private val database: AppDatabase,
            private val draft: VideoDraft
    ) : Callable<Long> {
        override fun call(): Long {
            return insertDraft()
        }

        private fun insertDraft(): Long {
            return database.videoDraftDao.insert(draft)
        }
    }

    private class DeleteTask(
        private val database: AppDatabase,
        private val id: Long
    ) : Runnable {
        override fun run() {
            database.videoDraftDao.delete(id)
        }
    }


    /**
     * Calls the dao straight away on the calling thread rather than through execute.
     */
    fun count(): Int {
        return AppDatabaseHolder.getDatabase(BaseApplication.gContext).videoDraftDao.count()
    }

    /**
     * Each row is rebuilt from its extra JSON. A row with empty extra is returned as it is,
     * holding only its column fields. Pages count from 0.
     */
    fun queryPage(page: Int, pageSize: Int): List<VideoDraft> {
        val list = ArrayList<VideoDraft>()
        // Converts the page to a row offset: page 2 with pageSize 10 skips 20 rows and asks for
        // 10.
        val videoDrafts = AppDatabaseHolder.getDatabase(BaseApplication.gContext).videoDraftDao.queryPage(page * pageSize, pageSize)
        if (CommonUtils.isNotEmpty(videoDrafts)) {
            for (draft in videoDrafts) {
                list.add(unpackExtra(draft))
            }
        }
        return list
    }

    /**
     * Waits for the insert, so the id returned (and set on the draft) is the row's.
     */
    fun save(videoDraft: VideoDraft?): Long {
        var id: Long = 0
        if (videoDraft != null) {
            // Packing first makes the inserted row's extra carry the draft's current @Ignore
            // fields.
            packExtra(videoDraft)
            val database = AppDatabaseHolder.getDatabase(BaseApplication.gContext)
            // get() blocks until the insert has run, then the id is stored on the draft and
            // returned; a null draft returns 0.
            videoDraft.draftId = database.execute(InsertCallable(database, videoDraft)).get()
            id = videoDraft.draftId
        }
        return id
    }

    fun deleteById(id: Long) {
        val database = AppDatabaseHolder.getDatabase(BaseApplication.gContext)
        // Does not wait on what execute returns, so the row may still exist when this returns.
        database.execute(DeleteTask(database, id))
    }

    /**
     * Empties the draft table at once on the calling thread.
     */
    fun clearAll() {
        AppDatabaseHolder.getDatabase(BaseApplication.gContext).videoDraftDao.clear()
    }

    fun deleteDraft(videoDraft: VideoDraft?) {
        if (videoDraft != null) {
            // A draft never inserted still sends a delete for id 0.
            deleteById(videoDraft.draftId)
        }
    }

    /**
     * An insert here goes through InsertTask, which writes the new id back into the draft, so a
     * later call with the same object updates it.
     */
    fun saveOrUpdate(videoDraft: VideoDraft?) {
        if (videoDraft != null) {
            val database = AppDatabaseHolder.getDatabase(BaseApplication.gContext)
            packExtra(videoDraft)

            // Ids start at 1 once inserted, so 0 means the draft has no row yet.
            if (videoDraft.draftId > 0) {
                database.execute(UpdateTask(database, videoDraft))
            } else {
                database.execute(InsertTask(videoDraft, database))
            }
        }

    }

    /**
     * 将未映射的字段序列化到extra中
     *
     * @param videoDraft videoDraft
     */
    private fun packExtra(videoDraft: VideoDraft) {
        // Serializes the whole draft object, nested music, texts and effects included.
        val json = JsonUtil.toJson(videoDraft)
        videoDraft.extra = json
    }

    /**
     * 从extra中取出其他字段
     *
     * @param videoDraft videoDraft
     */
    private fun unpackExtra(videoDraft: VideoDraft): VideoDraft {
        if (!TextUtils.isEmpty(videoDraft.extra)) {
            // Builds a new object from the JSON, so the row's @Ignore-free copy is dropped for it.
            val draft = JsonUtil.fromJson(videoDraft.extra, VideoDraft::class.java)
            // The row's column values replace whatever the JSON held for these three fields.
            draft.draftId = videoDraft.draftId
            draft.uid = videoDraft.uid
            draft.updateTime = videoDraft.updateTime
            return draft
        }
        // With no extra, the row object itself is returned, leaving every @Ignore field at its
        // default.
        return videoDraft
    }
}
