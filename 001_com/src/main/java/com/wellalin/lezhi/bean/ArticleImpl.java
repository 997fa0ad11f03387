/*
 * Wraps a single fastjson JSONObject as the whole state of an article: every setter puts a value
 * under one of the key constants from Article, and every getter reads it back, so an article is
 * exactly its JSON. Getters check containsKey first and fall back to a default: 0 or false for
 * numbers and flags, an empty string for title and URL, and null for the other text fields. Text
 * values pass through StringUtils.trim. Parcelling writes the whole JSON as one string and CREATOR
 * parses it back, and related articles are nested as a JSON array of article objects.
 */
package com.wellalin.lezhi.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.constant.Category;
import com.wellalin.lezhi.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐文章数据类
 * 
 */
public class ArticleImpl implements Article {

	/**
	 * Rebuilds an article from the single string written by writeToParcel. If that string fails to
	 * parse as JSON, the result is an empty article rather than an exception, so every field then
	 * reads as its default.
	 */
	public static Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {

		@Override
		public Article[] newArray(int size) {
			return new Article[size];
		}

		@Override
		public Article createFromParcel(Parcel source) {
			ArticleImpl article = null;
			try {
				String jsonStr = source.readString();
				JSONObject jsonObject = JSON.parseObject(jsonStr);
				article = new ArticleImpl(jsonObject);
			} catch (JSONException e) {
				article = new ArticleImpl(new JSONObject());
			}
			return article;
		}
	};

	/**
	 * Holds every field of the article; the JSONObject constructor replaces null with an empty
	 * object so getters can call it directly.
	 */
	private JSONObject jsonObject;

	public ArticleImpl(JSONObject jsonObject) {
		if (jsonObject != null) {
			this.jsonObject = jsonObject;
		} else {
			this.jsonObject = new JSONObject();
		}
	}

	/**
	 * An empty or null string yields an empty article; any other text is parsed here, so malformed
	 * JSON throws from this constructor instead of being absorbed as in CREATOR.
	 */
	public ArticleImpl(String jsonStr) {

		if (TextUtils.isEmpty(jsonStr)) {
			this.jsonObject = new JSONObject();
		} else {
			this.jsonObject = JSON.parseObject(jsonStr);
		}
	}

	public static Parcelable.Creator<Article> getCreator() {
		return CREATOR;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// the whole JSON is written so CREATOR can rebuild the article from it
		String jsonStr = jsonObject.toJSONString();
		dest.writeString(jsonStr);
	}

	@Override
	public long getArticleId() {
		// A missing key gives 0, so an article built from {} reports id 0, while {"id":5} reports
		// 5.
		return jsonObject.containsKey(ARTICLE_ID) ? jsonObject.getLongValue(ARTICLE_ID) : 0;
	}

	@Override
	public void setArticleId(long artId) {
		jsonObject.put(ARTICLE_ID, artId);
	}

	@Override
	public boolean isLike() {
		return jsonObject.containsKey(ArticleImpl.LIKE) ? jsonObject.getBooleanValue(ArticleImpl.LIKE) : false;
	}

	@Override
	public void setLike(boolean like) {
		jsonObject.put(LIKE, like);
	}

	@Override
	public boolean isRead() {
		return jsonObject.containsKey(ArticleImpl.READ) ? jsonObject.getBooleanValue(ArticleImpl.READ) : false;
	}

	@Override
	public void setRead(boolean read) {
		jsonObject.put(READ, read);
	}

	@Override
	public String getContent() {
		// Absent content is null, not empty, unlike getTitle and getUrl, which return an empty
		// string; present values are trimmed.
		return jsonObject.containsKey(ArticleImpl.CONTENT) ? StringUtils.trim(jsonObject.getString(ArticleImpl.CONTENT)) : null;
	}

	@Override
	public void setContent(String articleContent) {
		jsonObject.put(CONTENT, articleContent);
	}

	@Override
	public String getSummary() {
		return jsonObject.containsKey(ArticleImpl.SUMMARY) ? StringUtils.trim(jsonObject.getString(ArticleImpl.SUMMARY)) : null;
	}

	@Override
	public void setSummary(String articleSummary) {
		jsonObject.put(SUMMARY, articleSummary);
	}

	@Override
	public String getUrl() {
		return jsonObject.containsKey(ArticleImpl.URL) ? StringUtils.trim(jsonObject.getString(ArticleImpl.URL)) : "";
	}

	@Override
	public void setUrl(String sourceUrl) {
		jsonObject.put(URL, sourceUrl);
	}

	@Override
	public String getFrom() {
		return jsonObject.containsKey(ArticleImpl.FROM) ? StringUtils.trim(jsonObject.getString(ArticleImpl.FROM)) : null;
	}

	@Override
	public void setFrom(String fromSource) {
		jsonObject.put(FROM, fromSource);
	}

	@Override
	public String getFromIcon() {
		return jsonObject.containsKey(ArticleImpl.FROM_ICON) ? StringUtils.trim(jsonObject.getString(ArticleImpl.FROM_ICON)) : null;
	}

	@Override
	public void setFromIcon(String icon) {
		jsonObject.put(FROM_ICON, icon);
	}

	@Override
	public String getTitle() {
		return jsonObject.containsKey(ArticleImpl.TITLE) ? StringUtils.trim(jsonObject.getString(ArticleImpl.TITLE)) : "";
	}

	@Override
	public void setTitle(String title) {
		jsonObject.put(TITLE, title);
	}

	@Override
	public List<Article> getRelatedArticles() {
		List<Article> articles = new ArrayList<Article>();
		if (jsonObject.containsKey(ArticleImpl.RELATED_ARTICLES)) {
			JSONArray relatedArticles = jsonObject.getJSONArray(ArticleImpl.RELATED_ARTICLES);
			if (!relatedArticles.isEmpty()) {
				for (int i = 0; i < relatedArticles.size(); i++) {
					articles.add(new ArticleImpl(relatedArticles.getJSONObject(i)));
				}
			}
		}
		return articles;
	}

	@Override
	public void setRelatedArticles(List<Article> articles) {
		// Each article is serialised and parsed again, so the stored array holds new JSONObjects
		// and later edits to the passed articles do not reach this one. Any Article implementation
		// works, because only toJSONString is used.
		List<JSONObject> array = new ArrayList<JSONObject>(articles.size());
		for (Article article : articles) {
			array.add(JSON.parseObject(article.toJSONString()));
		}
		jsonObject.put(RELATED_ARTICLES, array);
	}

	@Override
	public int getCommentCount() {
		return jsonObject.containsKey(ArticleImpl.COMMENT_COUNT) ? jsonObject.getIntValue(ArticleImpl.COMMENT_COUNT) : 0;
	}

	@Override
	public void setCommentCount(int count) {
		jsonObject.put(COMMENT_COUNT, count);
	}

	@Override
	public int getLikeCount() {
		return jsonObject.containsKey(ArticleImpl.LIKE_COUNT) ? jsonObject.getIntValue(ArticleImpl.LIKE_COUNT) : 0;
	}

	@Override
	public void setLikeCount(int count) {
		jsonObject.put(LIKE_COUNT, count);
	}

	@Override
	public String getThumbnail() {
		return jsonObject.containsKey(ArticleImpl.THUMBNAIL) ? StringUtils.trim(jsonObject.getString(ArticleImpl.THUMBNAIL)) : null;
	}

	@Override
	public void setThumbnail(String thumbnailUrl) {
		jsonObject.put(ArticleImpl.THUMBNAIL, thumbnailUrl);
	}

	@Override
	public Category getCategory() {
		// The stored value is the numeric id written by setCategory, mapped back through
		// Category.getArticleCategoryById; an absent key gives null.
		return jsonObject.containsKey(CATEGORY) ? Category.getArticleCategoryById(jsonObject.getIntValue(CATEGORY)) : null;
	}

	@Override
	public void setCategory(Category category) {
		jsonObject.put(CATEGORY, category.getCategoryId());
	}

	@Override
	public String getFeedback() {
		return jsonObject.containsKey(FEEDBACK) ? StringUtils.trim(jsonObject.getString(FEEDBACK)) : null;
	}

	@Override
	public void setFeedback(String feedback) {
		jsonObject.put(FEEDBACK, feedback);
	}

	@Override
	public String toJSONString() {
		// Same text as toString, and the text setRelatedArticles parses when nesting one article
		// inside another.
		return StringUtils.trim(jsonObject.toJSONString());
	}

	@Override
	public String toString() {
		return StringUtils.trim(jsonObject.toJSONString());
	}

	@Override
	public void setCreatedAt(long createTimestamp) {
		jsonObject.put(Article.CREATED_AT, createTimestamp);
	}
	
	@Override
	public long getCreatedAt() {
		return jsonObject.getLongValue(Article.CREATED_AT);
	}
}
