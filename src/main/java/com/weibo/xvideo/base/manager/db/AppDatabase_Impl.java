/*
 * Room database with a single table, video_draft, whose rows VideoDraftDaoImpl reads and writes.
 * createOpenHelper wires a RoomOpenHelper whose delegate builds the schema on a fresh database and
 * checks an existing one against the expected table layout. On open, the delegate hands the
 * database to the invalidation tracker before user callbacks run. clearAllTables empties the table
 * and compacts the file, and getVideoDraftDao lazily builds one shared DAO.
 */
package com.weibo.xvideo.base.manager.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile, so the unlocked read in getVideoDraftDao sees a fully built DAO.
     */
    private volatile VideoDraftDao _videoDraftDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1. The two hash strings passed at the end let RoomOpenHelper judge
        // whether the stored schema matches this one.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `video_draft` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT, `update_time` INTEGER NOT NULL, `extra` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores this schema's identity hash so a later open can compare it with the hash
                // given to RoomOpenHelper.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"99c3721d15d8ca6e93f5498a86813052\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `video_draft`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Forwards creation to each registered callback in list order; nothing happens
                // when the list is null.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase and the invalidation tracker are set before user callbacks, so a
                // callback that queries or observes tables finds them ready.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Expected layout: each Column gives name, type, not-null flag and primary-key
                // position, so id is the only key column, at position 1.
                final HashMap<String, TableInfo.Column> _columnsVideoDraft = new HashMap<String, TableInfo.Column>(4);
                _columnsVideoDraft.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsVideoDraft.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
                _columnsVideoDraft.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0));
                _columnsVideoDraft.put("extra", new TableInfo.Column("extra", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysVideoDraft = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesVideoDraft = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoVideoDraft = new TableInfo("video_draft", _columnsVideoDraft, _foreignKeysVideoDraft, _indicesVideoDraft);
                // Reads the real layout from the database. Any difference, such as a missing
                // column or a changed type, fails the open and reports both layouts.
                final TableInfo _existingVideoDraft = TableInfo.read(_db, "video_draft");
                if (! _infoVideoDraft.equals(_existingVideoDraft)) {
                    throw new IllegalStateException("Migration didn't properly handle video_draft(com.weibo.xvideo.base.module.draft.VideoDraft).\n"
                            + " Expected:\n" + _infoVideoDraft + "\n"
                            + " Found:\n" + _existingVideoDraft);
                }
            }
        }, "99c3721d15d8ca6e93f5498a86813052", "7a2722e886f5a1a43678eb830c07233b");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Clearing blocks on disk I/O, so calling it on the main thread throws.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `video_draft`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint moves the deletions into the main
            // file, so VACUUM can reclaim the space.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so this step is skipped while the caller
            // still holds an outer one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "video_draft");
    }

    @Override
    public VideoDraftDao getVideoDraftDao() {
        if (_videoDraftDao != null) {
            return _videoDraftDao;
        } else {
            synchronized(this) {
                if(_videoDraftDao == null) {
                    // The second null check, made under the lock, keeps two threads from each
                    // building a DAO.
                    _videoDraftDao = new VideoDraftDaoImpl(this);
                }
                return _videoDraftDao;
            }
        }
    }
}
