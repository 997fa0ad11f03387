/* Stand-in for the Weibo client's AccessToken: the token answer of the Weibo stand-in's oauth2/access_token. */
package weibo4j.http;

import com.alibaba.fastjson.JSONObject;

public class AccessToken {
	private final String accessToken, expireIn, uid;

	public AccessToken(JSONObject json) {
		accessToken = json.getString("access_token");
		expireIn = json.getString("expires_in");
		uid = json.getString("uid");
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** Seconds, as text. */
	public String getExpireIn() {
		return expireIn;
	}

	public String getUid() {
		return uid;
	}
}
