/*
 * Lists the four share targets, each carrying the lower-case id string used for preference keys,
 * tracking parameters and resource names.
 */
package com.fenrilin.core;

/**
 * 分享平台。platformId 用于统计参数、偏好键前缀和按名称查找的资源
 * (bshare_pn_&lt;id&gt; 名称, bshare_platform_item_&lt;id&gt; 图标)。
 */
public enum PlatformType {
	KAIXIN("kaixin"), QQMB("qqmb"), SINAMINIBLOG("sinaminiblog"), EMAIL("email");

	private final String platformId;

	private PlatformType(String platformId) {
		this.platformId = platformId;
	}

	public String getPlatformId() {
		return platformId;
	}
}
