// Stand-in for the Tencent Weibo client library: the OAuth 1.0 state of one consumer (key, secret,
// callback), its current token pair and verifier, and the status of the last token request
// (0 ok, 1 request token failed, 2 access token failed).
package com.fenrilin.api.tencent.beans;

public class OAuth {
	private final String oauth_consumer_key;
	private final String oauth_consumer_secret;
	private final String oauth_callback;
	private String oauth_token;
	private String oauth_token_secret;
	private String oauth_verifier;
	private int status;
	private String msg;

	public OAuth(String consumerKey, String consumerSecret, String callbackUrl) {
		oauth_consumer_key = consumerKey;
		oauth_consumer_secret = consumerSecret;
		oauth_callback = callbackUrl;
	}

	public String getOauth_consumer_key() {
		return oauth_consumer_key;
	}

	public String getOauth_consumer_secret() {
		return oauth_consumer_secret;
	}

	public String getOauth_callback() {
		return oauth_callback;
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public void setOauth_token(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	public String getOauth_token_secret() {
		return oauth_token_secret;
	}

	public void setOauth_token_secret(String oauth_token_secret) {
		this.oauth_token_secret = oauth_token_secret;
	}

	public String getOauth_verifier() {
		return oauth_verifier;
	}

	public void setOauth_verifier(String oauth_verifier) {
		this.oauth_verifier = oauth_verifier;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
