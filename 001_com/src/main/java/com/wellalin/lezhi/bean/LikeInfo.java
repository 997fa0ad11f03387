/*
 * Record of a single like or unlike for one article, with an optional feedback string, kept as
 * plain fields with getters and setters.
 */
package com.wellalin.lezhi.bean;

/**
 * 离线的赞/取消赞记录（lezhi.db的t_like）
 */
public class LikeInfo {
	private long articleId;
	private boolean like;
	private String feedback;

	public long getArticleId() {
		return articleId;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public boolean isLike() {
		return like;
	}

	public void setLike(boolean like) {
		this.like = like;
	}

	public String getFeedback() {
		return feedback;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}
}
