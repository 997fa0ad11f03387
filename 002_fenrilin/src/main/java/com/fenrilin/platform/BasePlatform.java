/*
 * Base class for every share target. A subclass implements share, validation and getPlatformType.
 * The authorization hooks getUrl, retrieveTokenInfo and retrieveUserInfo return null by default,
 * and AuthorizeDialog calls them on background threads, so a platform that does not override them
 * always fails authorization. Credentials live in protected fields, which loadSavedToken fills
 * from storage when either field is empty. Call setShareItem before share.
 */
package com.fenrilin.platform;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;

import java.io.Serializable;

/**
 * 分享平台的基类。需要授权的平台用 Activity 构造(授权对话框要挂在 Activity 上)。
 */
public abstract class BasePlatform implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, like dialog, so a platform restored from serialization returns null from
	 * getContext.
	 */
	private transient Context context;

	protected String appKey;
	protected String appSecret;
	protected String accessToken;
	protected String accessTokenSecret;
	protected String userID;
	protected BSShareItem shareItem;
	protected transient Dialog dialog;

	public BasePlatform(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** 发送 shareItem; 先同步派发 onShareStart, 最后派发 onShareComplete */
	public abstract void share();

	/** 有令牌时返回 true; 否则显示授权对话框(showDialog)或派发 onVerifyError, 返回 false */
	public abstract boolean validation(boolean showDialog);

	public abstract PlatformType getPlatformType();

	public void setupAppkeyAndSecret(String key, String secret) {
		appKey = key;
		appSecret = secret;
	}

	public void setShareItem(BSShareItem shareItem) {
		this.shareItem = shareItem;
	}

	/** 授权页地址(在后台线程调用); 失败时返回 null */
	public String getUrl() {
		return null;
	}

	/** 用授权回调地址换取访问令牌(在后台线程调用); 失败时返回 null */
	public TokenInfo retrieveTokenInfo(Context context, Uri uri) {
		return null;
	}

	/** 读取并保存授权用户(在后台线程调用) */
	public UserInfo retrieveUserInfo(Context context, TokenInfo tokenInfo) {
		return null;
	}

	/** 从偏好读取保存的令牌 */
	public void setAccessTokenAndSecret(Context context) {
	}

	public void setAccessTokenAndSecret(String token, String tokenSecret, String expiredTime) {
		this.accessToken = token;
		this.accessTokenSecret = tokenSecret;
	}

	public String getUserName(Context context) {
		return null;
	}

	/** 设置里没有令牌时改用保存的令牌 */
	public void loadSavedToken() {
		// TextUtils.isEmpty treats null and "" alike, so a token with an empty secret still
		// triggers a reload. The base setAccessTokenAndSecret(Context) does nothing, so without an
		// override both fields stay as they were.
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessTokenSecret)) {
			setAccessTokenAndSecret(context);
		}
	}
}
