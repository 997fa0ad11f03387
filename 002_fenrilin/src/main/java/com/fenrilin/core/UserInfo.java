/*
 * Mutable holder for an authorized user's nickname, id and platform. BSUserInfo.saveUserInfo reads
 * getPlatform().getPlatformId(), so the platform must be set before the object is saved.
 */
package com.fenrilin.core;

/**
 * 平台上已授权用户的昵称和 id。
 */
public class UserInfo {
	private String nickname;
	private String userId;
	private PlatformType platform;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUserID() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public PlatformType getPlatform() {
		return platform;
	}

	public void setPlatform(PlatformType platform) {
		this.platform = platform;
	}
}
