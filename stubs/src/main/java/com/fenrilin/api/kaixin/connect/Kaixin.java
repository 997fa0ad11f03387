// Stand-in for the Kaixin platform's client library (OAuth 1.0 and REST calls): only the members
// com.fenrilin.platform.Kaixin calls. It works in memory, without network: it issues request and
// access tokens, keeps each posted record in the static RECORDS list (a test can read it) and
// answers in the JSON shapes the platform parses. authorize() plays the user approving on the
// authorize page and gives the callback URL the page would redirect to.
package com.fenrilin.api.kaixin.connect;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Kaixin {
	public static String CONSUMER_KEY;
	public static String CONSUMER_SECRET;

	/** Posted records: keys rid (Long), uid, content, pic (byte[] or null). */
	public static final List<Map<String, Object>> RECORDS = new ArrayList<Map<String, Object>>();

	// request token -> {secret, consumer key, callback, verifier, user name}
	private static final Map<String, String[]> REQUEST_TOKENS = new HashMap<String, String[]>();
	// access token -> {secret, consumer key, uid}
	private static final Map<String, String[]> ACCESS_TOKENS = new HashMap<String, String[]>();
	// uid -> user name
	private static final Map<String, String> USERS = new HashMap<String, String>();
	private static long lastRid = 0;

	private static Kaixin instance;

	private String requestToken, requestTokenSecret, accessToken, accessTokenSecret;

	public static synchronized Kaixin getInstance() {
		if (instance == null) {
			instance = new Kaixin();
		}
		return instance;
	}

	/**
	 * The user named userName approves the request token on the authorize page. Returns the callback
	 * URL with oauth_token and oauth_verifier, or null for an unknown token.
	 */
	public static synchronized String authorize(String oauthToken, String userName) {
		String[] request = REQUEST_TOKENS.get(oauthToken);
		if (request == null) {
			return null;
		}
		request[3] = newToken();
		request[4] = userName;
		return request[2] + "?oauth_token=" + oauthToken + "&oauth_verifier=" + request[3];
	}

	public boolean getRequestToken(Context context, String callback, String[] permissions) throws IOException {
		if (isEmpty(CONSUMER_KEY) || isEmpty(CONSUMER_SECRET)) {
			return false;
		}
		String token = newToken();
		String secret = newToken();
		synchronized (Kaixin.class) {
			REQUEST_TOKENS.put(token, new String[] { secret, CONSUMER_KEY, callback, null, null });
		}
		requestToken = token;
		requestTokenSecret = secret;
		return true;
	}

	public boolean getAccessToken(Context context, String reqToken, String reqSecret, String verifier)
			throws IOException {
		synchronized (Kaixin.class) {
			String[] request = REQUEST_TOKENS.get(reqToken);
			if (request == null || !request[0].equals(reqSecret) || !request[1].equals(CONSUMER_KEY)
					|| request[3] == null || !request[3].equals(verifier)) {
				return false;
			}
			REQUEST_TOKENS.remove(reqToken);
			String uid = null;
			for (Map.Entry<String, String> user : USERS.entrySet()) {
				if (user.getValue().equals(request[4])) {
					uid = user.getKey();
				}
			}
			if (uid == null) {
				uid = String.valueOf(10000 + USERS.size());
				USERS.put(uid, request[4]);
			}
			accessToken = newToken();
			accessTokenSecret = newToken();
			ACCESS_TOKENS.put(accessToken, new String[] { accessTokenSecret, CONSUMER_KEY, uid });
		}
		return true;
	}

	/** POST with an optional picture (photos "filename" -> InputStream); /records/add.json only. */
	public String uploadContent(Context context, String path, Bundle params, Map<String, Object> photos) {
		try {
			String uid = checkAccess();
			if (uid == null) {
				return error(40001, "invalid access token");
			}
			if (!"/records/add.json".equals(path)) {
				return error(40400, "unknown api " + path);
			}
			String content = params.getString("content");
			if (isEmpty(content)) {
				return error(40002, "content is empty");
			}
			byte[] pic = null;
			if (photos != null && photos.get("filename") != null) {
				pic = readAll((InputStream) photos.get("filename"));
				if (pic.length == 0) {
					return error(40003, "picture is empty");
				}
			}
			Map<String, Object> record = new HashMap<String, Object>();
			synchronized (Kaixin.class) {
				record.put("rid", ++lastRid);
				record.put("uid", uid);
				record.put("content", content);
				record.put("pic", pic);
				RECORDS.add(record);
			}
			return new JSONObject().put("rid", record.get("rid")).toString();
		} catch (IOException e) {
			return error(50000, e.toString());
		} catch (JSONException e) {
			return error(50000, e.toString());
		}
	}

	/** GET /users/me.json: {"uid","name"} of the token's user. */
	public String request(Context context, String path, Bundle params, String method) {
		String uid = checkAccess();
		if (uid == null) {
			return error(40001, "invalid access token");
		}
		if (!"/users/me.json".equals(path) || !"GET".equals(method)) {
			return error(40400, "unknown api " + path);
		}
		try {
			synchronized (Kaixin.class) {
				return new JSONObject().put("uid", uid).put("name", USERS.get(uid)).toString();
			}
		} catch (JSONException e) {
			return error(50000, e.toString());
		}
	}

	// The uid of the current access token when token, secret and consumer key match; else null.
	private String checkAccess() {
		synchronized (Kaixin.class) {
			String[] access = ACCESS_TOKENS.get(accessToken);
			if (access == null || !access[0].equals(accessTokenSecret) || !access[1].equals(CONSUMER_KEY)) {
				return null;
			}
			return access[2];
		}
	}

	public String getRequestToken() {
		return requestToken;
	}

	public String getRequestTokenSecret() {
		return requestTokenSecret;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}

	private static String error(int code, String message) {
		try {
			return new JSONObject().put("error_code", code).put("error", message).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
