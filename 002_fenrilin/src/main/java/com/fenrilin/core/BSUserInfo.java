/*
 * Records an authorized user's id and nickname under <platformId>_user_id and
 * <platformId>_user_name, the same user-id key that BSTokenInfo writes.
 */
package com.fenrilin.core;

import android.content.Context;

import com.fenrilin.utils.BSUtils;

/**
 * 各平台已授权用户, 存在分享组件的偏好文件里(&lt;platformId&gt;_user_id, _user_name)。
 */
public class BSUserInfo {
	private static BSUserInfo instance;

	public static synchronized BSUserInfo getInstance(Context context) {
		if (instance == null) {
			instance = new BSUserInfo();
		}
		return instance;
	}

	public void saveUserInfo(Context context, UserInfo userInfo) {
		String id = userInfo.getPlatform().getPlatformId();
		// Committed synchronously; a null id or nickname removes the stored key.
		BSUtils.getSharedPreference(context).edit().putString(id + "_user_id", userInfo.getUserID())
				.putString(id + "_user_name", userInfo.getNickname()).commit();
	}
}
