/*
 * Checks register server replies in two steps. checkApiError raises PushApiException when the JSON
 * has an error_code. parseGdidResponse extracts the gdid or raises PushParseException.
 */
package com.sina.push.parser;

import android.text.TextUtils;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.response.PushResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the register server's JSON answers: {"gdid": "..."} or {"error_code": n, "error": "..."}.
 */
public class ResponseParser {

	public static void checkApiError(String response) throws PushApiException {
		if (response == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("error_code")) {
				throw new PushApiException("api error " + json.optInt("error_code") + ": " + json.optString("error"));
			}
		} catch (JSONException e) {
			// not JSON: parseGdidResponse reports it
		}
	}

	public static PushResponse parseGdidResponse(String response) throws PushParseException {
		try {
			// A null reply becomes the empty string, which JSONObject rejects, so it ends as a
			// parse error like any non-JSON text.
			String gdid = new JSONObject(response == null ? "" : response).optString("gdid");
			if (TextUtils.isEmpty(gdid)) {
				throw new PushParseException("no gdid in " + response);
			}
			return new PushResponse(gdid);
		} catch (JSONException e) {
			throw new PushParseException("bad register response " + response, e);
		}
	}
}
