/*
 * Immutable holder for one platform's credentials: app key, token, secret, optional expiry and
 * user id, and the platform they belong to. BSTokenInfo uses the platform to pick its preference
 * keys.
 */
package com.fenrilin.core;

/**
 * 一个平台的访问令牌。expiredTime 为毫秒时间的字符串, 可为 null。
 */
public class TokenInfo {
	private final String appKey;
	private final String token;
	private final String tokenSecret;
	private final String expiredTime;
	private final String userId;
	private final PlatformType platform;

	/**
	 * Leaves userId null, which makes saveTokenInfo keep any user id already saved.
	 */
	public TokenInfo(String appKey, String token, String tokenSecret, String expiredTime, PlatformType platform) {
		this(appKey, token, tokenSecret, expiredTime, null, platform);
	}

	public TokenInfo(String appKey, String token, String tokenSecret, String expiredTime, String userId,
			PlatformType platform) {
		this.appKey = appKey;
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.expiredTime = expiredTime;
		this.userId = userId;
		this.platform = platform;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getExpiredTime() {
		return expiredTime;
	}

	public String getUserId() {
		return userId;
	}

	public PlatformType getPlatform() {
		return platform;
	}
}
