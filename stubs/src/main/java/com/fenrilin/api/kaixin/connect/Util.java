// Stand-in for the Kaixin platform's client library: reads the error object of an API answer.
package com.fenrilin.api.kaixin.connect;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/** The error in an answer ({"error_code","error"}), or null when it carries none. */
	public static KaixinError parseRequestError(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.has("error_code")) {
				return new KaixinError(obj.optInt("error_code"), obj.optString("error"));
			}
			return null;
		} catch (JSONException e) {
			return new KaixinError(-1, "unreadable answer: " + json);
		}
	}
}
