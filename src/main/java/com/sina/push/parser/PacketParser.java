/*
 * Turns a push payload into a PushDataPacket. parse optionally inflates gzip bytes and decodes
 * UTF-8, then hands the text to parseJson, which reads the mps, acts and extra sections with
 * lenient opt lookups. Missing fields therefore become defaults rather than errors. Malformed
 * JSON, a non-object entry in acts, or bad gzip data fail as PushParseException.
 */
package com.sina.push.parser;

import android.os.Bundle;

import com.sina.push.exception.PushParseException;
import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reads a push payload: UTF-8 JSON, gzipped when the key is 1.
 * <pre>
 * {"appid": 1001, "msgid": "...", "handle_by_app": 0,
 *  "mps": {"uniqid": "...", "type": 0, "title": ["..."], "data": "...", "desc": "...",
 *          "icon": "", "sound": "", "vibrate": 0},
 *  "acts": [{"fun": "2", "args": ["...", "..."]}],
 *  "extra": {"data": "..."}}
 * </pre>
 * "extra" becomes a Bundle of strings.
 */
public class PacketParser {

	public static PushDataPacket parse(byte[] data, int key) throws PushParseException {
		if (data == null) {
			throw new PushParseException("no payload");
		}
		try {
			// Any key other than 1 means the bytes are used as they are.
			byte[] text = key == 1 ? gunzip(data) : data;
			return parseJson(new String(text, "UTF-8"));
		} catch (IOException e) {
			throw new PushParseException("bad payload", e);
		}
	}

	public static PushDataPacket parseJson(String src) throws PushParseException {
		if (src == null) {
			throw new PushParseException("no payload");
		}
		try {
			JSONObject json = new JSONObject(src);
			JSONObject m = json.optJSONObject("mps");
			// A missing mps object becomes an empty one, so MPS gets empty strings and zeros
			// instead of the payload failing.
			if (m == null) {
				m = new JSONObject();
			}
			MPS mps = new MPS(m.optString("uniqid"), m.optInt("type"), strings(m.optJSONArray("title")),
					m.optString("data"), m.optString("desc"), m.optString("icon"), m.optString("sound"),
					m.optInt("vibrate"));
			List<ACTS> acts = new ArrayList<ACTS>();
			JSONArray a = json.optJSONArray("acts");
			for (int i = 0; a != null && i < a.length(); i++) {
				// Unlike the opt lookups, getJSONObject throws when an entry is not an object,
				// which fails the whole payload.
				JSONObject act = a.getJSONObject(i);
				acts.add(new ACTS(act.optString("fun"), strings(act.optJSONArray("args"))));
			}
			Bundle extra = new Bundle();
			JSONObject e = json.optJSONObject("extra");
			if (e != null) {
				for (Iterator<String> keys = e.keys(); keys.hasNext();) {
					String k = keys.next();
					// Non-string values are flattened with toString; for example, the number 5
					// becomes "5" and a nested object becomes its JSON text.
					extra.putString(k, e.get(k).toString());
				}
			}
			// handle_by_app is true only when it is exactly 1. When absent, appid defaults to 0
			// and msgid to an empty string.
			return new PushDataPacket(src, json.optInt("appid"), json.optString("msgid"),
					json.optInt("handle_by_app") == 1, mps, acts, extra);
		} catch (JSONException e) {
			throw new PushParseException("bad payload json", e);
		}
	}

	private static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<String>();
		// A null array gives an empty list, and optString turns elements such as the number 3 into
		// "3".
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	private static byte[] gunzip(byte[] data) throws IOException {
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads until end of stream in 4 KB chunks; truncated or non-gzip input throws
		// IOException, which parse reports as a bad payload.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
