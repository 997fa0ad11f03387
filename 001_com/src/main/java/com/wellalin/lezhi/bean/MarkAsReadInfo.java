/*
 * Record of a single read or unread mark for one article, plus an optional feedback string, kept
 * as plain fields with getters and setters.
 */
package com.wellalin.lezhi.bean;

/**
 * 离线的已读/未读记录（lezhi.db的t_mark_as_read）
 */
public class MarkAsReadInfo {
	private long articleId;
	private boolean read;
	private String feedback;

	public long getArticleId() {
		return articleId;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getFeedback() {
		return feedback;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}
}
