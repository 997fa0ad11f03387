/*
 * Stand-in for the Weibo client's OAuth2 class: the authorize page URL, and tokens by password, by code and by
 * refresh token from the Weibo stand-in's oauth2/access_token.
 */
package weibo4j;

import java.util.LinkedHashMap;
import java.util.Map;

import weibo4j.http.AccessToken;
import weibo4j.model.WeiboException;
import weibo4j.util.URLEncodeUtils;

public class Oauth extends Weibo {

	/** The authorize page URL; response_type "code" (redirect ?code=) or "token" (redirect #access_token=). */
	public String authorize(String responseType) throws WeiboException {
		String clientId = getConfig("client_ID");
		String redirect = getConfig("redirect_URI");
		if (clientId == null || redirect == null) {
			throw new WeiboException("client_ID or redirect_URI missing in weibo.properties", -1, -1, "config");
		}
		return getConfig("baseURL") + "oauth2/authorize?client_id=" + URLEncodeUtils.encodeURL(clientId)
				+ "&redirect_uri=" + URLEncodeUtils.encodeURL(redirect) + "&response_type=" + responseType;
	}

	/** Password grant. */
	public AccessToken authorize(String username, String password) throws WeiboException {
		Map<String, String> p = grant("password");
		p.put("username", username);
		p.put("password", password);
		return new AccessToken(callJson(true, "oauth2/access_token", p, false));
	}

	/**
	 * No client_secret is sent with this code exchange, unlike weibo4j, which also posts the app
	 * secret from its configuration.
	 */
	public AccessToken getAccessTokenByCode(String code) throws WeiboException {
		Map<String, String> p = grant("authorization_code");
		p.put("code", code);
		p.put("redirect_uri", getConfig("redirect_URI"));
		return new AccessToken(callJson(true, "oauth2/access_token", p, false));
	}

	public AccessToken getAccessTokenByRefreshToken(String refreshToken) throws WeiboException {
		Map<String, String> p = grant("refresh_token");
		p.put("refresh_token", refreshToken);
		return new AccessToken(callJson(true, "oauth2/access_token", p, false));
	}

	private static Map<String, String> grant(String type) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("client_id", getConfig("client_ID"));
		p.put("grant_type", type);
		return p;
	}
}
