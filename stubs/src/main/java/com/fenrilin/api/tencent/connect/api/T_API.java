// Stand-in for the Tencent Weibo client library: the t/add, t/add_pic and user/info calls, in memory
// without network. Each post is kept in the static POSTS list (a test can read it); answers have the
// shape {"ret","errcode","msg","data"} with errcode 0 on success.
package com.fenrilin.api.tencent.connect.api;

import android.content.Context;

import com.fenrilin.api.tencent.beans.OAuth;
import com.fenrilin.api.tencent.connect.utils.OAuthClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class T_API {
	/** Posts: keys id (Long), nick, openid, content, clientip, pic (byte[] or null). */
	public static final List<Map<String, Object>> POSTS = new ArrayList<Map<String, Object>>();
	private static long lastId = 0;

	public T_API(Context context) {
	}

	public String add(OAuth oauth, String format, String content, String clientip, String jing, String wei) {
		return post(oauth, content, clientip, null);
	}

	public String add_pic(OAuth oauth, String format, String content, String clientip, byte[] pic) {
		if (pic == null || pic.length == 0) {
			return answer(1, 4, "picture is empty", null);
		}
		return post(oauth, content, clientip, pic);
	}

	public String getUser(OAuth oauth, String format) {
		String[] user = OAuthClient.user(oauth);
		if (user == null) {
			return answer(3, 1, "check sign error", null);
		}
		try {
			return answer(0, 0, "ok", new JSONObject().put("nick", user[0]).put("openid", user[1]));
		} catch (JSONException e) {
			return answer(4, 1, e.toString(), null);
		}
	}

	private String post(OAuth oauth, String content, String clientip, byte[] pic) {
		String[] user = OAuthClient.user(oauth);
		if (user == null) {
			return answer(3, 1, "check sign error", null);
		}
		if (content == null || content.length() == 0) {
			return answer(1, 3, "content is empty", null);
		}
		Map<String, Object> post = new HashMap<String, Object>();
		synchronized (T_API.class) {
			post.put("id", ++lastId);
			post.put("nick", user[0]);
			post.put("openid", user[1]);
			post.put("content", content);
			post.put("clientip", clientip);
			post.put("pic", pic);
			POSTS.add(post);
		}
		try {
			return answer(0, 0, "ok", new JSONObject().put("id", String.valueOf(post.get("id"))).put("time",
					System.currentTimeMillis() / 1000));
		} catch (JSONException e) {
			return answer(4, 1, e.toString(), null);
		}
	}

	private static String answer(int ret, int errcode, String msg, JSONObject data) {
		try {
			return new JSONObject().put("ret", ret).put("errcode", errcode).put("msg", msg)
					.put("data", data == null ? JSONObject.NULL : data).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
