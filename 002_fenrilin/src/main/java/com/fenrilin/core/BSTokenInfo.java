/*
 * Writes a platform's token, secret, expiry and optional user id into the component's shared
 * preferences under keys prefixed by the platform id, through one process-wide instance.
 */
package com.fenrilin.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrilin.utils.BSUtils;

/**
 * 各平台的令牌, 存在分享组件的偏好文件里, 键为 &lt;platformId&gt;_access_token 等
 * (与 Kaixin/Tencent 自己写的键相同)。
 */
public class BSTokenInfo {
	private static BSTokenInfo instance;

	public static synchronized BSTokenInfo getInstance(Context context) {
		if (instance == null) {
			instance = new BSTokenInfo();
		}
		return instance;
	}

	public void saveTokenInfo(Context context, TokenInfo tokenInfo) {
		String id = tokenInfo.getPlatform().getPlatformId();
		SharedPreferences.Editor editor = BSUtils.getSharedPreference(context).edit();
		// For QQMB this writes qqmb_access_token, qqmb_access_token_secret and qqmb_expired_time,
		// committed synchronously. A null value passed to putString removes that key instead of
		// storing null.
		editor.putString(id + "_access_token", tokenInfo.getToken())
				.putString(id + "_access_token_secret", tokenInfo.getTokenSecret())
				.putString(id + "_expired_time", tokenInfo.getExpiredTime());
		// A null user id leaves any previously saved id in place.
		if (tokenInfo.getUserId() != null) {
			editor.putString(id + "_user_id", tokenInfo.getUserId());
		}
		editor.commit();
	}

	// 旧令牌换成新令牌(同一平台)
	public void updateTokenInfo(Context context, TokenInfo oldInfo, TokenInfo newInfo) {
		// The keys written are chosen by newInfo's platform.
		saveTokenInfo(context, newInfo);
	}
}
