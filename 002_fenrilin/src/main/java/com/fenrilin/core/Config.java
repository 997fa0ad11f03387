package com.fenrilin.core;

import android.app.Dialog;
import android.content.Context;

import com.fenrilin.component.AuthorizeDialog;
import com.fenrilin.platform.BasePlatform;

/**
 * 分享组件的全局设置。平台 key 和令牌默认为空, 平台此时用自己的默认值。
 */
public class Config {
	private static final Config config = new Config();

	private boolean autoCloseShareList = true;
	private boolean needStatistics = true;
	private boolean shouldTrackBackClick = false;
	private String publisherUUID;
	private String kaixinAppkey, kaixinAppSecret, kaixinAccessToken, kaixinAccessSecret;
	private String tencentAppkey, tencentAppSecret, tencentAccessToken, tencentAccessSecret;
	private DialogBuilder dialogBuilder = new DialogBuilder();

	/** 生成授权对话框; shareAfter 为 true 时授权成功后接着分享 */
	public static class DialogBuilder {
		public Dialog buildAuthorizationDialog(Context context, BasePlatform platform, boolean shareAfter) {
			return new AuthorizeDialog(context, platform, shareAfter);
		}
	}

	public static Config configObject() {
		return config;
	}

	public boolean isAutoCloseShareList() {
		return autoCloseShareList;
	}

	public void setAutoCloseShareList(boolean autoCloseShareList) {
		this.autoCloseShareList = autoCloseShareList;
	}

	public boolean isNeedStatistics() {
		return needStatistics;
	}

	public void setNeedStatistics(boolean needStatistics) {
		this.needStatistics = needStatistics;
	}

	public boolean isShouldTrackBackClick() {
		return shouldTrackBackClick;
	}

	public void setShouldTrackBackClick(boolean shouldTrackBackClick) {
		this.shouldTrackBackClick = shouldTrackBackClick;
	}

	public String getPublisherUUID() {
		return publisherUUID;
	}

	public void setPublisherUUID(String publisherUUID) {
		this.publisherUUID = publisherUUID;
	}

	public String getKaixinAppkey() {
		return kaixinAppkey;
	}

	public String getKaixinAppSecret() {
		return kaixinAppSecret;
	}

	public void setKaixinAppkeyAndSecret(String appkey, String appSecret) {
		kaixinAppkey = appkey;
		kaixinAppSecret = appSecret;
	}

	public String getKaixinAccessToken() {
		return kaixinAccessToken;
	}

	public String getKaixinAccessSecret() {
		return kaixinAccessSecret;
	}

	public void setKaixinAccessTokenAndSecret(String token, String secret) {
		kaixinAccessToken = token;
		kaixinAccessSecret = secret;
	}

	public String getTencentAppkey() {
		return tencentAppkey;
	}

	public String getTencentAppSecret() {
		return tencentAppSecret;
	}

	public void setTencentAppkeyAndSecret(String appkey, String appSecret) {
		tencentAppkey = appkey;
		tencentAppSecret = appSecret;
	}

	public String getTencentAccessToken() {
		return tencentAccessToken;
	}

	public String getTencentAccessSecret() {
		return tencentAccessSecret;
	}

	public void setTencentAccessTokenAndSecret(String token, String secret) {
		tencentAccessToken = token;
		tencentAccessSecret = secret;
	}

	public DialogBuilder getDialogBuilder() {
		return dialogBuilder;
	}

	public void setDialogBuilder(DialogBuilder dialogBuilder) {
		this.dialogBuilder = dialogBuilder;
	}
}
