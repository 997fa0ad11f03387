package com.wellalin.lezhi.bean;

import android.os.Parcelable;

import com.wellalin.lezhi.constant.Category;

import java.util.List;

/**
 * 推荐文章对象接口
 * 
 */
public interface Article extends Parcelable {

	/**
	 * These are the keys of the JSON object behind ArticleImpl, so renaming a value loses data
	 * already stored or parcelled under the old key. CREATED_AT maps to "createAt", not
	 * "createdAt".
	 */
	final static String FROM = "from";
	final static String FROM_ICON = "fromIcon";
	final static String ARTICLE_ID = "id";
	final static String LIKE = "like";
	final static String READ = "read";
	final static String TITLE = "title";
	final static String SUMMARY = "summary";
	final static String CONTENT = "content";
	final static String URL = "url";
	final static String RELATED_ARTICLES = "related";
	final static String COMMENT_COUNT = "commentCount";
	final static String LIKE_COUNT = "likeCount";
	final static String CATEGORY = "category";
	final static String FEEDBACK = "feedback";
	final static String THUMBNAIL = "thumbnail";
	final static String CREATED_AT = "createAt";
	
	/**
	 * 获取文章ID
	 * 
	 * @return
	 */
	long getArticleId();

	/**
	 * 设置文章ID
	 * 
	 * @param artId
	 */
	void setArticleId(long artId);

	/**
	 * 文章是否已赞
	 * 
	 * @return
	 */
	boolean isLike();
	/**
	 * 设置是否赞
	 * @param isLike
	 */
	void setLike(boolean isLike);
	
	/**
	 * 文章是否已读
	 * 
	 * @return
	 */
	boolean isRead();
	/**
	 * 设置已读
	 * @param isRead
	 */
	void setRead(boolean isRead);
	/**
	 * 获取文章标题
	 * 
	 * @return
	 */
	String getTitle();
	
	/**
	 * 设置文章标题
	 * 
	 * @param title
	 */
	void setTitle(String title);
	
	/**
	 * 获取文章摘要
	 * 
	 * @return
	 */
	String getSummary();
	
	/**
	 * 设置文章摘要
	 * @param summary
	 */
	void setSummary(String summary);
	/**
	 * 获取文章正文
	 * 
	 * @return
	 */
	String getContent();
	
	/**
	 * 设置文章正文
	 * 
	 * @param content
	 */
	void setContent(String content);

	/**
	 * 获取文章URL地址
	 * 
	 * @return
	 */
	String getUrl();
	
	/**
	 * 设置文章URL地址
	 * 
	 * @param articleUrl
	 */
	void setUrl(String articleUrl);
	
	/**
	 * 获取文章来源
	 * 
	 * @return
	 */
	String getFrom();
	
	/**
	 * 设置文章来源
	 * 
	 * @param from
	 */
	void setFrom(String from);
	
	/**
	 * 获取文章来源图标地址
	 * @return
	 */
	String getFromIcon();
	/**
	 * 设置文章来源图标地址
	 * @param fromIcon
	 */
	void setFromIcon(String fromIcon);
	
	/**
	 * 获取相关文章
	 * 
	 * @return
	 */
	List<Article> getRelatedArticles();
	/**
	 * 设置相关文章
	 * 
	 * @param related
	 */
	void setRelatedArticles(List<Article> related);
	
	/**
	 *  获取评论数
	 * @return
	 */
	int getCommentCount();
	/**
	 * 设置评论数
	 * @param commentCount
	 */
	void setCommentCount(int commentCount);
	/**
	 * 获取喜欢数
	 * @return
	 */
	int getLikeCount();
	/**
	 * 设置喜欢数
	 * @param likeCount
	 */
	void setLikeCount(int likeCount);

	Category getCategory();
	
	void setCategory(Category category);

	String getFeedback();

	void setFeedback(String feedback);

	/**
	 * The result must parse back as a JSON object, because setRelatedArticles and parcelling
	 * rebuild articles from this text.
	 */
	String toJSONString();

	String getThumbnail();

	void setThumbnail(String thumbnailUrl);

	/**
	 * The value is kept as given, with no unit conversion.
	 */
	void setCreatedAt(long createTimestamp);

	long getCreatedAt();
}
