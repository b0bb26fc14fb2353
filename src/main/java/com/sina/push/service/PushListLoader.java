/*
 * Restores the push ids that PushMessageDispatcher.shutdown saved. It reads every msgid row of the
 * pushdata table into the dispatcher's cachedPushIds, then empties the table so each saved id is
 * loaded only once.
 */
package com.sina.push.service;

import android.database.Cursor;

import com.sina.push.utils.LogUtil;

class PushListLoader implements Runnable{
    final PushMessageDispatcher dispatcher;

    PushListLoader(PushMessageDispatcher d){
        dispatcher = d;
    }

    @Override
    public void run() {
        Cursor cursor = null;
        try {
            cursor = dispatcher.dbHelper.getReadableDatabase().query("pushdata", new String[]{"msgid"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String msgid = cursor.getString(0);
                LogUtil.info("initPushList msgid=" + msgid);
                dispatcher.cachedPushIds.add(msgid);
            }

            // This runs only if the read loop finished without an exception, so a failed query
            // leaves the rows in place.
            dispatcher.dbHelper.getWritableDatabase().delete("pushdata", null, null);
        }catch (Exception e){
            LogUtil.error("initPushList", e);
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }
}
