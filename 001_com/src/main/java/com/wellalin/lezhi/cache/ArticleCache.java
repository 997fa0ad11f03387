/*
 * Caches article JSON and article lists, and keeps the last recommendation list and the cover list
 * in SharedPreferences. Single articles live in an LRU of soft references backed by one file per
 * id under the SD path. Reads try memory and fall back to the file; writes update memory at once
 * and queue the file write on ThreadPool. The update methods read an article, change one field and
 * save it back through saveArticle, so they touch both layers. Lists keyed by activity id are held
 * in memory only.
 */
package com.wellalin.lezhi.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LRUCache;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.thread.ThreadPool;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public final class ArticleCache {
	private static FileHelper fileHelper = new FileHelper();
	private static final String FILE_PATH;
	/**
	 * Holds lists for up to 5 activity ids. Soft references let the runtime drop them under memory
	 * pressure, so a hit can still yield nothing.
	 */
	private static final LRUCache<Integer, SoftReference<List<Article>>> ARTICLE_LIST_CACHE = new LRUCache<Integer, SoftReference<List<Article>>>(5);
	/**
	 * Holds up to 50 article JSON strings, keyed by article id.
	 */
	private static final LRUCache<Long, SoftReference<String>> ARTICLE_CACHE = new LRUCache<Long, SoftReference<String>>(50);
	private static final String SUFFIX;
	static {
		// A relative path. The file is SD path + this + id + SUFFIX, e.g. id 42 gives
		// ".../articles/article/id=42" followed by the suffix.
		FILE_PATH = "articles/article/id=";
		// Read once at class load, so the application context must be ready before this class is
		// first used.
		SUFFIX = ((LezhiApplication) LezhiApplication.getContext()).getSuffix();
	}
	
	private ArticleCache() {
	}
	
	public static String getArticleById(long articleId) {
		SoftReference<String> s = ARTICLE_CACHE.get(articleId);
		// On a memory miss the file copy is read instead.
		if (s == null) {
			final String filePath = FileHelper.getSDPATH() +FILE_PATH+articleId+SUFFIX;
			return fileHelper.readFromFile(filePath);
		} else {
			String jsonObject = s.get();
			// A cleared soft reference drops the entry and returns the empty value without reading
			// the file. The next call then misses memory and reads the file.
			if (TextUtils.isEmpty(jsonObject)) {
				ARTICLE_CACHE.remove(articleId);
			}
			return jsonObject;
		}
	}

	public static boolean saveArticle(long articleId, final String jsonObject) {
		// The memory copy is visible at once, but the file write runs later on the pool, and true
		// is returned before it finishes.
		ARTICLE_CACHE.put(articleId, new SoftReference<String>(jsonObject));
		final String filePath = FILE_PATH+articleId+SUFFIX;
		ThreadPool.getInstance().addTaskToQueue(new Runnable() {
			@Override
			public void run() {
				fileHelper.writeToFile(FileHelper.getSDPATH(), filePath, jsonObject);
			}
		});
		return true;
	}
	
	public static boolean updateLikeForArticle(long articleId, boolean like) {
		String json = ArticleCache.getArticleById(articleId);
		boolean result = false;
		// If the article is in neither layer nothing is written, and the method returns false.
		if (json != null && json.length() != 0) {
			try {
				JSONObject article = JSON.parseObject(json);
				article.put("like", like);
				result = ArticleCache.saveArticle(articleId, article.toJSONString());
			} catch (JSONException e) {
				Log.d("ArticleCache", e.toString());
			}
		}
		return result;
	}
	
	public static boolean updateReadForArticle(long articleId, boolean read) {
		String json = ArticleCache.getArticleById(articleId);
		boolean result = false;
		if (json != null && json.length() != 0) {
			try {
				JSONObject article = JSON.parseObject(json);
				article.put("read", read);
				result = ArticleCache.saveArticle(articleId, article.toJSONString());
			} catch (JSONException e) {
				Log.d("ArticleCache", e.toString());
			}
		}
		return result;
	}
	
	public static boolean updateCommentCountForArticle(long articleId, boolean increase) {
		String json = ArticleCache.getArticleById(articleId);
		boolean result = false;
		if (json != null && json.length() != 0) {
			try {
				JSONObject article = JSON.parseObject(json);
				// A missing count is set to 1 on increase and 0 on decrease; an existing one moves
				// by one, e.g. 4 becomes 5 or 3.
				if (article.containsKey("commentCount")) {
					int count = article.getIntValue("commentCount");
					if (increase) {
						count ++;
					} else {
						count --;
					}
					article.put("commentCount", count);
				} else {
					article.put("commentCount", increase?1:0);
				}
				result = ArticleCache.saveArticle(articleId, article.toJSONString());
			} catch (JSONException e) {
				Log.d("ArticleCache", e.toString());
			}
		}
		return result;
	}
	
	public static void updateCommentCountForArticle(long articleId, int commentCount) {
		String json = ArticleCache.getArticleById(articleId);

		if (json != null && json.length() != 0) {
			try {
				JSONObject article = JSON.parseObject(json);
				// Negative input is stored as 0, e.g. -2 becomes 0.
				article.put("commentCount", commentCount < 0 ? 0 : commentCount);
				ArticleCache.saveArticle(articleId, article.toJSONString());
			} catch (JSONException e) {
				Log.d("ArticleCache", e.toString());
			}
		}
	}
	
	public static boolean updateLikeCountForArticle(long articleId, boolean increase) {
		String json = ArticleCache.getArticleById(articleId);
		boolean result = false;
		if (json != null && json.length() != 0) {
			try {
				JSONObject article = JSON.parseObject(json);
				if (article.containsKey("likeCount")) {
					int count = article.getIntValue("likeCount");
					if (increase) {
						count ++;
					} else {
						count --;
					}
					article.put("likeCount", count);
				} else {
					article.put("likeCount", increase?1:0);
				}
				result = ArticleCache.saveArticle(articleId, article.toJSONString());
			} catch (JSONException e) {
				Log.d("ArticleCache", e.toString());
			}
		}
		return result;
	}
	
	public static void updateLikeCountForArticle(long articleId, int likeCount) {
		String json = ArticleCache.getArticleById(articleId);

		if (json != null && json.length() != 0) {
			try {
				JSONObject article = JSON.parseObject(json);
				article.put("likeCount", likeCount < 0 ? 0 : likeCount);
				ArticleCache.saveArticle(articleId, article.toJSONString());
			} catch (JSONException e) {
				Log.d("ArticleCache", e.toString());
			}
		}
	}

	public static List<Article> getCachedArticles(int activityId) {
		List<Article> list = null;
		SoftReference<List<Article>> artList = ARTICLE_LIST_CACHE.get(activityId);
		if (artList != null) {
			list = artList.get();
			// Never returns null: a missing entry and a cleared reference both yield a new empty
			// list.
			if (list == null) {
				list = new ArrayList<Article>(0);
			}
		} else {
			list = new ArrayList<Article>(0);
		}
		return list;
	}

	public static void putCachedArticles(int activityId, List<Article> articles) {
		// Null or empty lists are ignored, so they never replace a list already cached for that
		// id.
		if (articles != null && !articles.isEmpty()) {
			ARTICLE_LIST_CACHE.put(activityId, new SoftReference<List<Article>>(articles));
		}
	}
	
	public static void clearCache() {
		// Clears memory only. Article files stay on storage, and getArticleById still finds them.
		ARTICLE_LIST_CACHE.clear();
		ARTICLE_CACHE.clear();
	}
	
	public static void removeAll(Context context) {
		// Clears only the "lastRec" preferences file; the cover list is kept.
		SharedPreferences sp = context.getSharedPreferences("lastRec", Context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}

	public static void saveLastRecommendList(Context context, String recList) {
		SharedPreferences sp = context.getSharedPreferences("lastRec", Context.MODE_PRIVATE);
		sp.edit().putString("lastRec", recList).commit();
	}

	public static String getLastRecommendList(Context context) {
		SharedPreferences sp = context.getSharedPreferences("lastRec", Context.MODE_PRIVATE);
		// Returns an empty string when nothing has been saved.
		return sp.getString("lastRec", "");
	}

	/**
	 * Synchronized on the class, as is getCoverList, so a save and a read of the cover list never
	 * overlap.
	 */
	public synchronized static void saveCoverList(Context context, String coverList) {
		Log.v("CoverStory", "save cover list[" + coverList + "]");
		SharedPreferences sp = context.getSharedPreferences("coverStory", Context.MODE_PRIVATE);
		sp.edit().putString("coverList", coverList).commit();
	}

	public synchronized static String getCoverList(Context context) {
		SharedPreferences sp = context.getSharedPreferences("coverStory", Context.MODE_PRIVATE);
		return sp.getString("coverList", "");
	}
}
