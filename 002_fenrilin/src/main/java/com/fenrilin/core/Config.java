/*
 * Provides one shared settings object. It holds whether the share list closes itself, fixed
 * answers for statistics and click tracking, null keys and tokens for every platform, and the
 * builder that makes authorization dialogs.
 */
package com.fenrilin.core;

import android.app.Dialog;
import android.content.Context;

import com.fenrilin.component.AuthorizeDialog;
import com.fenrilin.platform.BasePlatform;

/**
 * 分享组件的全局设置。平台 key 和令牌为空, 平台此时用自己的默认值。
 */
public class Config {
	/**
	 * Created when the class loads, so configObject never returns null and every caller shares the
	 * same settings.
	 */
	private static final Config config = new Config();

	/**
	 * Starts true, and it is the only setting in this class that can be changed.
	 */
	private boolean autoCloseShareList = true;
	private final DialogBuilder dialogBuilder = new DialogBuilder();

	/** 生成授权对话框; shareAfter 为 true 时授权成功后接着分享 */
	public static class DialogBuilder {
		/**
		 * Always builds an AuthorizeDialog. The context should be an Activity, as BasePlatform
		 * notes, so the dialog can be shown.
		 */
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

	/**
	 * These are fixed: statistics are always on and click tracking is always off.
	 */
	public boolean isNeedStatistics() {
		return true;
	}

	public boolean isShouldTrackBackClick() {
		return false;
	}

	public String getPublisherUUID() {
		return null;
	}

	/**
	 * All eight platform getters from here down return null, and nothing in this class stores a
	 * value for them.
	 */
	public String getKaixinAppkey() {
		return null;
	}

	public String getKaixinAppSecret() {
		return null;
	}

	public String getKaixinAccessToken() {
		return null;
	}

	public String getKaixinAccessSecret() {
		return null;
	}

	public String getTencentAppkey() {
		return null;
	}

	public String getTencentAppSecret() {
		return null;
	}

	public String getTencentAccessToken() {
		return null;
	}

	public String getTencentAccessSecret() {
		return null;
	}

	public DialogBuilder getDialogBuilder() {
		return dialogBuilder;
	}

}
