// Stand-in for the Tencent Weibo client library: the OAuth 1.0 token exchange, in memory without
// network. It issues request and access tokens; authorize() plays the user approving on the
// authorize page and gives the callback URL the page would redirect to. T_API checks its posts
// against the access tokens kept here (user()).
package com.fenrilin.api.tencent.connect.utils;

import android.content.Context;

import com.fenrilin.api.tencent.beans.OAuth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OAuthClient {
	// request token -> {secret, consumer key, callback, verifier, nick}
	private static final Map<String, String[]> REQUEST_TOKENS = new HashMap<String, String[]>();
	// access token -> {secret, consumer key, nick, openid}
	private static final Map<String, String[]> ACCESS_TOKENS = new HashMap<String, String[]>();
	// nick -> openid
	private static final Map<String, String> OPENIDS = new HashMap<String, String>();

	public OAuthClient(Context context) {
	}

	/**
	 * The user with this nick approves the request token on the authorize page. Returns the callback
	 * URL with oauth_token and oauth_verifier, or null for an unknown token.
	 */
	public static synchronized String authorize(String oauthToken, String nick) {
		String[] request = REQUEST_TOKENS.get(oauthToken);
		if (request == null) {
			return null;
		}
		request[3] = newToken();
		request[4] = nick;
		return request[2] + "?oauth_token=" + oauthToken + "&oauth_verifier=" + request[3];
	}

	/** {nick, openid} of an access token whose secret and consumer key match, else null. */
	public static synchronized String[] user(OAuth oauth) {
		String[] access = ACCESS_TOKENS.get(oauth.getOauth_token());
		if (access == null || !access[0].equals(oauth.getOauth_token_secret())
				|| !access[1].equals(oauth.getOauth_consumer_key())) {
			return null;
		}
		return new String[] { access[2], access[3] };
	}

	/**
	 * Only checks that the consumer key and secret are non-empty. An OAuth 1.0 server would also
	 * verify the request signature made with the consumer secret. Neither this nor accessToken
	 * checks any signature or the secret.
	 */
	public OAuth requestToken(OAuth oauth) throws Exception {
		if (isEmpty(oauth.getOauth_consumer_key()) || isEmpty(oauth.getOauth_consumer_secret())) {
			oauth.setStatus(1);
			oauth.setMsg("consumer key or secret missing");
			return oauth;
		}
		String token = newToken();
		String secret = newToken();
		synchronized (OAuthClient.class) {
			REQUEST_TOKENS.put(token, new String[] { secret, oauth.getOauth_consumer_key(), oauth.getOauth_callback(),
					null, null });
		}
		oauth.setOauth_token(token);
		oauth.setOauth_token_secret(secret);
		oauth.setStatus(0);
		return oauth;
	}

	public OAuth accessToken(OAuth oauth) throws Exception {
		synchronized (OAuthClient.class) {
			String[] request = REQUEST_TOKENS.get(oauth.getOauth_token());
			if (request == null || !request[0].equals(oauth.getOauth_token_secret())
					|| !request[1].equals(oauth.getOauth_consumer_key()) || request[3] == null
					|| !request[3].equals(oauth.getOauth_verifier())) {
				oauth.setStatus(2);
				oauth.setMsg("request token not authorized");
				return oauth;
			}
			REQUEST_TOKENS.remove(oauth.getOauth_token());
			String openid = OPENIDS.get(request[4]);
			if (openid == null) {
				openid = newToken().toUpperCase();
				OPENIDS.put(request[4], openid);
			}
			String token = newToken();
			String secret = newToken();
			ACCESS_TOKENS.put(token, new String[] { secret, oauth.getOauth_consumer_key(), request[4], openid });
			oauth.setOauth_token(token);
			oauth.setOauth_token_secret(secret);
			oauth.setStatus(0);
		}
		return oauth;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
