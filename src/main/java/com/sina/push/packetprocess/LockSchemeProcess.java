/*
 * Handles a push packet that carries lock-scheme data. prepare parses the packet extra "data"
 * string as JSON, and execute stores its "lockscheme_data" value in preferences when the JSON type
 * is "lockscheme". prepare must run before execute, because execute does nothing while payload is
 * null; finish does nothing.
 */
package com.sina.push.packetprocess;

import android.content.Context;
import android.text.TextUtils;

import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LockSchemeProcess extends PacketProcess {

    private String data = "";

    private JSONObject payload;

    public LockSchemeProcess(Context context, PushDataPacket packet) {
        super(context, packet);
    }

    @Override
    public void prepare() {
        String paraseMsg = "";
        // A null packet leaves paraseMsg empty, so the early return below skips parsing.
        if (packet != null) {
            paraseMsg = packet.getExtra().getString("data");
        }

        LogUtil.info("LockSchemeProcess: pre desc data:" + paraseMsg);

        if (TextUtils.isEmpty(paraseMsg))
            return;

        LogUtil.info("LockSchemeProcess: paraseMsg:" + paraseMsg);

        try {
            payload = new JSONObject(paraseMsg);
        } catch (JSONException e) {
            // On malformed JSON the exception is only printed and payload stays null, which makes
            // execute a no-op.
            e.printStackTrace();
        }

    }

    @Override
    public void execute() {
        if (payload == null)
            return;

        String type = payload.optString("type", "");

        // Only the exact, case-sensitive type "lockscheme" passes; for example, "LockScheme"
        // returns without saving.
        if (TextUtils.isEmpty(type) || !type.equals("lockscheme"))
            return;

        // optString without a fallback yields an empty string when the key is missing, so an empty
        // string is then passed to setLockSchemeData.
        String saveMsg = payload.optString("lockscheme_data");

        LogUtil.info("LockSchemeProcess: saveMsg = " + saveMsg);

        PreferenceUtil.getInstance(context).setLockSchemeData(saveMsg);
    }

    @Override
    public void finish() {

    }

}
