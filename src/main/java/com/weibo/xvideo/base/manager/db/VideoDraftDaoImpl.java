/*
 * Maps VideoDraft objects to rows of video_draft and back. Writes go through adapters and shared
 * statements built once in the constructor, and each write runs in its own transaction that
 * commits only when no exception escapes. Reads acquire a pooled RoomSQLiteQuery and bind
 * arguments by position. They copy each cursor row into a new VideoDraft, then close the cursor
 * and release the query in finally blocks. List queries return the newest drafts first, by
 * update_time.
 */
package com.weibo.xvideo.base.manager.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.weibo.xvideo.base.module.draft.VideoDraft;

import java.util.ArrayList;
import java.util.List;

public class VideoDraftDaoImpl implements VideoDraftDao {
    /**
     * Every statement runs on this database; each write begins and ends a transaction on it.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfVideoDraft;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfVideoDraft;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfVideoDraft;
    private final SharedSQLiteStatement __preparedStmtOfDelete;
    private final SharedSQLiteStatement __preparedStmtOfClear;

    public VideoDraftDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Insert adapter. INSERT OR REPLACE means a draft whose id already exists overwrites that
        // row instead of failing.
        this.__insertionAdapterOfVideoDraft = new EntityInsertionAdapter<VideoDraft>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a draft id of 0 into NULL, so AUTOINCREMENT assigns a fresh
                // id. For example, id 0 inserts a new row and returns its new id, while id 7
                // replaces row 7 and returns 7.
                return "INSERT OR REPLACE INTO `video_draft`(`id`,`uid`,`update_time`,`extra`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VideoDraft value) {
                stmt.bindLong(1, value.getDraftId());
                // A null uid or extra is bound as SQL NULL, matching the nullable TEXT columns.
                if (value.getUid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getUid());
                }
                stmt.bindLong(3, value.getUpdateTime());
                if (value.getExtra() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getExtra());
                }
            }
        };
        // Deletes by primary key only; the other fields of the passed draft play no part.
        this.__deletionAdapterOfVideoDraft = new EntityDeletionOrUpdateAdapter<VideoDraft>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `video_draft` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VideoDraft value) {
                stmt.bindLong(1, value.getDraftId());
            }
        };
        // Update adapter, keyed by id like the deletion adapter.
        this.__updateAdapterOfVideoDraft = new EntityDeletionOrUpdateAdapter<VideoDraft>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint failure abort this statement with an exception
                // instead of replacing rows.
                return "UPDATE OR ABORT `video_draft` SET `id` = ?,`uid` = ?,`update_time` = ?,`extra` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VideoDraft value) {
                // The id is bound twice, as the new value at index 1 and as the WHERE key at index
                // 5, so the row keeps its id. A draft whose id is not stored updates nothing.
                stmt.bindLong(1, value.getDraftId());
                if (value.getUid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getUid());
                }
                stmt.bindLong(3, value.getUpdateTime());
                if (value.getExtra() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getExtra());
                }
                stmt.bindLong(5, value.getDraftId());
            }
        };
        // Shared statements are compiled once and reused; each caller must acquire one and later
        // release it.
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "DELETE FROM video_draft WHERE id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // DELETE with no WHERE clause, used by clear.
                String _query = "DELETE FROM video_draft";
                return _query;
            }
        };
    }

    @Override
    public long insert(VideoDraft draft) {
        __db.beginTransaction();
        try {
            // Returns the new rowid, or the replaced row's id when the draft already had one.
            long _result = __insertionAdapterOfVideoDraft.insertAndReturnId(draft);
            // Marking success before endTransaction makes it commit. If the insert throws, this
            // step is skipped and endTransaction rolls back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long[] insert(VideoDraft... drafts) {
        __db.beginTransaction();
        try {
            // All drafts go in one transaction, so a failure part way rolls back every insert. Ids
            // come back in argument order.
            long[] _result = __insertionAdapterOfVideoDraft.insertAndReturnIdsArray(drafts);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(VideoDraft... drafts) {
        __db.beginTransaction();
        try {
            // Each draft is deleted by its id; an id with no stored row affects nothing.
            __deletionAdapterOfVideoDraft.handleMultiple(drafts);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(VideoDraft draft) {
        __db.beginTransaction();
        try {
            // Nothing is returned, even when no row matched the draft's id.
            __updateAdapterOfVideoDraft.handle(draft);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(long draftId) {
        // The statement is acquired before the transaction and released in finally, so the shared
        // statement is returned even when execution throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, draftId);
            // Deletes the row with this id; an unknown id changes nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDelete.release(_stmt);
        }
    }

    @Override
    public void clear() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        __db.beginTransaction();
        try {
            // Removes every draft but keeps the AUTOINCREMENT counter, so later ids continue past
            // the old ones.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public List<VideoDraft> queryAll() {
        // Newest first; drafts with equal update_time come back in no guaranteed order.
        final String _sql = "SELECT * FROM video_draft ORDER BY update_time DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Looking columns up by name keeps the mapping independent of column order; a missing
            // column throws IllegalArgumentException.
            final int _cursorIndexOfDraftId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("update_time");
            final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("extra");
            // Sized from the row count so the list does not grow while filling. An empty table
            // gives an empty list, never null.
            final List<VideoDraft> _result = new ArrayList<VideoDraft>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final VideoDraft _item;
                _item = new VideoDraft();
                final long _tmpDraftId;
                _tmpDraftId = _cursor.getLong(_cursorIndexOfDraftId);
                _item.setDraftId(_tmpDraftId);
                final String _tmpUid;
                // A NULL uid or extra column comes back as a null string.
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final long _tmpUpdateTime;
                _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
                _item.setUpdateTime(_tmpUpdateTime);
                final String _tmpExtra;
                _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
                _item.setExtra(_tmpExtra);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Releasing returns the query object to Room's shared pool, so it must not be used
            // afterwards.
            _statement.release();
        }
    }

    @Override
    public List<VideoDraft> queryPage(int offset, int limit) {
        final String _sql = "SELECT * FROM video_draft ORDER BY update_time DESC LIMIT ? OFFSET ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // The placeholders are LIMIT then OFFSET, so limit binds to index 1 and offset to index 2,
        // though the parameters arrive in the other order. For example, offset 20 with limit 10
        // returns the 21st to 30th newest drafts.
        _statement.bindLong(_argIndex, limit);
        _argIndex = 2;
        _statement.bindLong(_argIndex, offset);
        // An offset past the last row yields an empty list.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfDraftId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("update_time");
            final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("extra");
            final List<VideoDraft> _result = new ArrayList<VideoDraft>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final VideoDraft _item;
                _item = new VideoDraft();
                final long _tmpDraftId;
                _tmpDraftId = _cursor.getLong(_cursorIndexOfDraftId);
                _item.setDraftId(_tmpDraftId);
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final long _tmpUpdateTime;
                _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
                _item.setUpdateTime(_tmpUpdateTime);
                final String _tmpExtra;
                _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
                _item.setExtra(_tmpExtra);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<VideoDraft> queryByUid(String uid) {
        final String _sql = "SELECT * FROM video_draft WHERE uid = ? ORDER BY update_time DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null uid binds NULL, and uid = NULL is never true in SQL, so a null argument yields an
        // empty list.
        if (uid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uid);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfDraftId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("update_time");
            final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("extra");
            final List<VideoDraft> _result = new ArrayList<VideoDraft>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final VideoDraft _item;
                _item = new VideoDraft();
                final long _tmpDraftId;
                _tmpDraftId = _cursor.getLong(_cursorIndexOfDraftId);
                _item.setDraftId(_tmpDraftId);
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final long _tmpUpdateTime;
                _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
                _item.setUpdateTime(_tmpUpdateTime);
                final String _tmpExtra;
                _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
                _item.setExtra(_tmpExtra);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public VideoDraft query(long draftId) {
        final String _sql = "SELECT * FROM video_draft WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, draftId);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfDraftId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("update_time");
            final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("extra");
            final VideoDraft _result;
            // id is the primary key, so at most one row matches; no match returns null.
            if(_cursor.moveToFirst()) {
                _result = new VideoDraft();
                final long _tmpDraftId;
                _tmpDraftId = _cursor.getLong(_cursorIndexOfDraftId);
                _result.setDraftId(_tmpDraftId);
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                _result.setUid(_tmpUid);
                final long _tmpUpdateTime;
                _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
                _result.setUpdateTime(_tmpUpdateTime);
                final String _tmpExtra;
                _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
                _result.setExtra(_tmpExtra);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int count() {
        final String _sql = "SELECT COUNT(*) FROM video_draft";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            // COUNT(*) always yields one row; the 0 fallback covers only an empty cursor.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int count(String uid) {
        final String _sql = "SELECT COUNT(*) FROM video_draft WHERE uid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // As in queryByUid, a null uid matches no rows, so the count is 0.
        if (uid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uid);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
