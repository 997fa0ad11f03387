/*
 * Holds what is being shared: a link, title, body text and optional image bytes, plus a helper
 * that tags the link with the platform it went to.
 */
package com.fenrilin.core;

/**
 * 要分享的内容: 链接、标题、正文和可选图片。
 */
public class BSShareItem {
	private String url;
	private String title;
	private String content;
	private byte[] img;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public byte[] getImg() {
		return img;
	}

	// 空数组(缓存里没有缩略图)当作没有图片
	public void setImg(byte[] img) {
		// An empty array is stored as null, so callers of getImg need only a null check.
		this.img = (img == null || img.length == 0) ? null : img;
	}

	// 带来源平台参数的链接, 用于回流统计
	public String getTrackUrl(String platformId) {
		if (url == null) {
			return null;
		}
		// The separator depends on whether the link already has a query: "a.html" gives
		// "a.html?from=qqmb", and "a.html?x=1" gives "a.html?x=1&from=qqmb".
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "from=" + platformId;
	}
}
