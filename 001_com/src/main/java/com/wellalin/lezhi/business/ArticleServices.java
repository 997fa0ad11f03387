/*
 * Singleton service for articles. It fetches one article or a list through GetData and parses them
 * into ArticleImpl. Read and like changes go first to ArticleCache and a local DB record, then to
 * the server when a user is logged in and online, and the record is deleted only after the server
 * confirms. The async methods queue this work on ThreadPool and return true at once. The static
 * helpers build query-style strings that also serve as cache file names, with the shared suffix
 * appended.
 */
package com.wellalin.lezhi.business;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.ArticleImpl;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.exception.NetworkException;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.exception.UnAuthorizedException;
import com.wellalin.lezhi.http.LikeServices;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.DBHelper;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.GetData;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.NetUtils;
import com.wellalin.lezhi.utils.thread.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * article相关服务
 * 
 */
public final class ArticleServices {
	/**
	 * Created eagerly when the class loads; Instance always returns this same object.
	 */
	private static final ArticleServices instance = new ArticleServices();

	/**
	 * Read once when the class initializes, so LezhiApplication.getContext must already return the
	 * application at that point.
	 */
	private static String suffix = ((LezhiApplication) LezhiApplication.getContext()).getSuffix();

	private ArticleServices() {
	}

	public static ArticleServices Instance() {
		return instance;
	}

	/**
	 * Returns null when the fetch returns nothing or fails, or when ArticleImpl throws
	 * JSONException while parsing.
	 */
	public Article getArticleById(long id) {
		try {

			JSONObject jo = returnJsonObject(id);
			if (jo != null) {
				return new ArticleImpl(jo);
			}
		} catch (JSONException e) {
			Log.e("ArticleServices", "JSONException", e);
		}
		return null;
	}

	public JSONObject returnJsonObject(Long id) throws NullOrEmptyException {
		JSONObject jsonobject = null;

		try {
			Map<String, Long> map = new HashMap<String, Long>();
			map.put("id", id);
			GetData gdata = new GetData();
			// The second argument is the name made from the parameters plus suffix, so id 42 gives
			// "id=42" followed by suffix.
			String jsonString = gdata.getDataForContent("articles/article", makeNameFromMap(map) + suffix, map);
			if (!TextUtils.isEmpty(jsonString)) {
				jsonobject = JSON.parseObject(jsonString);
				System.gc();
			}
		} catch (Exception e) {
			Log.e("ArticleServices", "Exception", e);
			jsonobject = null;
		}
		return jsonobject;
	}

	public List<Article> getArticlesByIds(List<Long> ids) {
		List<Article> results;
		// Null or empty ids return an empty list with no network call; an empty reply or any
		// failure also gives an empty list, so the result is never null.
		if (ids != null && !ids.isEmpty()) {
			// 云端
			try {
				GetData gdata = new GetData();
				String jsonString = gdata.getDataForArticleList("articles/articleList", ids);
				if (!TextUtils.isEmpty(jsonString)) {
					JSONArray jsonArray = JSON.parseArray(jsonString);
					if (jsonArray != null && !jsonArray.isEmpty()) {
						results = new ArrayList<Article>(jsonArray.size());
						for (int i = 0; i < jsonArray.size(); i++) {
							results.add(new ArticleImpl(jsonArray.getJSONObject(i)));
						}
						return results;
					}
				}
			} catch (Exception e) {
				Log.e("Exception [returnJsonArrayForFeeds]:", e.toString());
			}
			results = new ArrayList<Article>(0);
		} else {
			results = new ArrayList<Article>(0);
		}
		return results;
	}

	public void updateArticle(Article article) {
		if (article != null) {
			HashMap<String, Long> map = new HashMap<String, Long>();
			map.put("id", article.getArticleId());
			// Rebuilds the same name that returnJsonObject uses, so article 42 maps to SDPATH +
			// "articles/articleid=42" + suffix and its cached copy is rewritten.
			String fileName = FileHelper.getSDPATH() + "articles/article" + makeNameFromMap(map) + suffix;
			flushJSonDataToCache(article.toJSONString(), fileName);
		}
	}

	/**
	 * 异步方式 mark as read
	 */
	public boolean asynMarkAsRead(final Long id, final String feedback) {

		ThreadPool.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				Context context = LezhiApplication.getContext();
				DBHelper helper = new DBHelper(context);

				// The cache changes before the DB check, so the UI state updates even when the
				// task stops early.
				ArticleCache.updateReadForArticle(id, true);

				// 先提交到本地DB标记为未发送，然后向乐知平台发送
				Boolean r = helper.readMarkAsReadInfo(id);
				// A stored pending true record means a mark-as-read is already waiting to be sent,
				// so nothing more is done.
				if (r == null || !r) {

					helper.saveOrUpdateReadInfo(id, true, feedback);

					Long lezhiUID = UserInfo.getLezhiUserId(context);

					// Sending needs a positive Lezhi user id and a network connection; otherwise
					// the pending record stays in the DB.
					if (lezhiUID != null && lezhiUID > 0 && NetUtils.isOnline(context)) {
						if (markAsRead(id, feedback)) {
							// 成功删除本地数据
							helper.deleteReadInfo(id);

						}
					}
				}
			}
		});

		// Always true: the result reflects only that the task was queued, not whether the server
		// accepted it.
		return true;
	}

	public boolean asynMarkAsUnread(final Long id, final String feedback) {

		ThreadPool.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				Context context = LezhiApplication.getContext();
				DBHelper helper = new DBHelper(context);

				ArticleCache.updateReadForArticle(id, false);

				Boolean r = helper.readMarkAsReadInfo(id);
				// 先提交到本地DB标记未发送，然后向乐知平台发送
				if (r == null || r) {
					helper.saveOrUpdateReadInfo(id, false, feedback);
					Long lezhiUID = UserInfo.getLezhiUserId(context);

					if (lezhiUID != null && lezhiUID > 0 && NetUtils.isOnline(context)) {
						if (markAsUnread(id, feedback)) {
							// 成功删除本地数据
							helper.deleteReadInfo(id);
						}
					}
				}
			}
		});

		return true;
	}

	public boolean markAsRead(Long id, String feedback) {
		boolean ret = false;
		Context context = LezhiApplication.getContext();
		if (NetUtils.isOnline(context)) {
			List<NameValuePair> entity = new ArrayList<NameValuePair>();
			entity.add(new BasicNameValuePair("id", id.toString()));
			insertFeedback(feedback, entity);

			GetData data = new GetData();

			try {

				String strResult = data.getData("articles/markasread", entity);
				// The reply is expected as a JSON array; only a one-element array is used, and any
				// other size becomes an empty object that reads as failure.
				JSONArray ja = JSON.parseArray(strResult);
				JSONObject jo = null;
				if (ja.size() == 1) {
					jo = ja.getJSONObject(0);
				} else {
					jo = new JSONObject();
				}

				Log.d("return json from articles/markasread", jo.toString());

				// Success is either "read" being true or "code" equal to 1.
				Boolean r = jo.containsKey("read") && jo.getBoolean("read");
				r = r || (jo.containsKey("code") && jo.getIntValue("code") == 1);
				if (r) {
					ret = true;
					Log.d("online", "ArticleServices markasread result:" + true);
				} else {
					Log.d("online", "ArticleServices markasread result:" + false);
				}

			} catch (JSONException e) {
				Log.d("online", "ArticleServices markasread change string to jsonobject exception:" + e.toString());
			} catch (UnAuthorizedException e) {
				Log.e("online", "ArticleServices markasread change string to jsonobject exception:" + e.toString());
			} catch (NetworkException e) {
				Log.e("online", "ArticleServices markasread change string to jsonobject exception:" + e.toString());
			}
		}
		return ret;
	}

	public boolean markAsUnread(Long id, String feedback) {
		boolean ret = false;
		Context context = LezhiApplication.getContext();
		if (NetUtils.isOnline(context)) {

			List<NameValuePair> entity = new ArrayList<NameValuePair>();
			entity.add(new BasicNameValuePair("id", id.toString()));
			insertFeedback(feedback, entity);

			GetData data = new GetData();
			try {
				String strResult = data.getData("articles/markasunread", entity);
				JSONArray ja = JSON.parseArray(strResult);
				JSONObject jo = null;
				if (ja.size() == 1) {
					jo = ja.getJSONObject(0);
				} else {
					jo = new JSONObject();
				}

				// Unlike markAsRead, only a "read" key that is false counts as success; "code" is
				// not checked.
				if (jo.containsKey("read") && !jo.getBoolean("read")) {
					ret = true;
					Log.d("online", "ArticleServices markasread result:" + true);
				} else {
					Log.d("online", "ArticleServices markasread result:" + false);
				}
			} catch (JSONException e) {
				Log.d("online", "ArticleServices markasread change string to jsonobject exception:" + e.toString());
			} catch (UnAuthorizedException e) {
				Log.e("online", "ArticleServices markasread change string to jsonobject exception:" + e.toString());
			} catch (NetworkException e) {
				Log.e("online", "ArticleServices markasread change string to jsonobject exception:" + e.toString());
			}

		}
		return ret;
	}

	public boolean asynAddLike(final Long articleId, final String feedback) {
		// 单独的线程
		ThreadPool.getInstance().addTaskToQueue(new Runnable() {

			@Override
			public void run() {
				Context context = LezhiApplication.getContext();
				DBHelper helper = new DBHelper(context);

				// Both the like flag and the like count in the cache change before the DB check.
				ArticleCache.updateLikeForArticle(articleId, true);

				ArticleCache.updateLikeCountForArticle(articleId, true);

				// 先提交到本地DB标记未发送，然后向乐知平台发送
				Boolean r = helper.readLikeInfo(articleId);

				// No record gives a new pending like, a pending like ends the task without
				// sending, and a pending unlike is flipped to a like.
				if (r == null) {
					helper.saveLikeInfo(articleId, true, feedback);
				} else if (r) {
					return;
				} else {
					helper.updateLikeInfo(articleId, true);
				}

				// 登陆状态下发送like信息到乐知平台，如成功后删除本地记录
				Long lezhiUID = UserInfo.getLezhiUserId(LezhiApplication.getContext());

				if (lezhiUID != null && lezhiUID > 0 && NetUtils.isOnline(context)) {
					if (addLike(articleId, feedback)) {
						// 成功删除本地数据
						helper.deleteLikeInfo(articleId);
					}
				}
			}
		});

		return true;
	}

	public boolean addLike(Long articleId, String feedback) {
		boolean ret = false;
		Context context = LezhiApplication.getContext();
		if (NetUtils.isOnline(context)) {
			try {
				String strResult = LikeServices.addLike(articleId, feedback);

				JSONObject jsonObject = JSON.parseObject(strResult);

				// Any parsed object with exactly one key counts as success; its contents are not
				// checked.
				if (jsonObject != null && jsonObject.size() == 1) {
					ret = true;
					Log.d("online", "DoLikeBLL addLike jsonObject:" + jsonObject.toString());
				}
			} catch (Exception e) {
				Log.e("online", "DoLikeBLL addLike", e);
			}

		}
		return ret;
	}

	public boolean removeLike(Long articleId) {
		boolean ret = false;
		Context context = LezhiApplication.getContext();
		if (NetUtils.isOnline(context)) {
			try {
				String strResult = LikeServices.removeLike(articleId);

				JSONObject jo = JSON.parseObject(strResult);
				if (jo != null && jo.size() == 1) {
					ret = true;
					Log.d("online", "DoLikeBLL removeLike jsonObject:" + jo.toString());
				}
			} catch (Exception e) {
				Log.d("online", "DoLikeBLL removeLike change string to jsonobject exception:" + e.toString());
			}

		}
		return ret;
	}

	public boolean asynRemoveLike(final Long articleId, final String feedback) {

		// 单独的线程
		ThreadPool.getInstance().addTaskToQueue(new Runnable() {

			@Override
			public void run() {
				Context context = LezhiApplication.getContext();
				DBHelper helper = new DBHelper(context);

				ArticleCache.updateLikeForArticle(articleId, false);
				ArticleCache.updateLikeCountForArticle(articleId, false);

				// 先提交到本地DB标记未发送，然后向乐知平台发送
				Boolean r = helper.readLikeInfo(articleId);

				// Same three-way check as asynAddLike with the values reversed; the feedback is
				// stored in the DB but removeLike does not send it.
				if (r == null) {
					helper.saveLikeInfo(articleId, false, feedback);
				} else if (!r) {
					return;
				} else {
					helper.updateLikeInfo(articleId, false);
				}

				// 登陆状态下发送like信息到乐知平台，如成功后删除本地记录
				Long lezhiUID = UserInfo.getLezhiUserId(LezhiApplication.getContext());

				if (lezhiUID != null && lezhiUID > 0 && NetUtils.isOnline(context)) {
					if (removeLike(articleId)) {
						// 成功删除本地数据
						helper.deleteLikeInfo(articleId);
					}
				}
			}
		});
		return true;

	}

	public static void insertFeedback(String feedback, List<NameValuePair> entity) {
		// Null, empty and the literal string "null" are all skipped, and so is a null list.
		if (!TextUtils.isEmpty(feedback) && !feedback.equals("null") && entity != null) {
			entity.add(new BasicNameValuePair("feedback", feedback));
		}
	}

	/**
	 * For id=5 and feedback=x this gives "id=5&feedback=x"; an empty list gives ".".
	 */
	public static String makeNameFromEntity(List<NameValuePair> entity) {
		String ParamsString = "";
		for (NameValuePair nameValuePair : entity) {
			String key = nameValuePair.getName();
			String value = nameValuePair.getValue();
			ParamsString += "&" + key + "=" + value;
		}
		if (!TextUtils.isEmpty(ParamsString)) {
			ParamsString = ParamsString.replaceFirst("&", "");
		} else {
			ParamsString += ".";
		}

		return ParamsString;
	}

	/**
	 * For ids 3 and 7 this gives "id=3&id=7", after the leading '&' is removed; an empty list
	 * gives ".".
	 */
	public static String makeNameFromArrayList(List<Long> al) {
		StringBuilder sb = new StringBuilder();
		for (Long id : al) {
			sb.append("&id=").append(id);
		}
		if (sb.length() > 0) {
			sb = sb.deleteCharAt(0);
		} else {
			sb.append(".");
		}
		String str = sb.toString();
		Log.d("online", "bbbbbbbbbbbbbbbbb ParamsString:" + str);
		return str;
	}

	/**
	 * Same format as makeNameFromEntity, but an empty map gives "" instead of ".", and pairs
	 * follow the map's iteration order.
	 */
	public static String makeNameFromMap(Map map) {
		Iterator iter = map.entrySet().iterator();
		String ParamsString = "";
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			ParamsString += "&" + key + "=" + value;
		}
		if (!TextUtils.isEmpty(ParamsString)) {
			ParamsString = ParamsString.replaceFirst("&", "");
		}
		return ParamsString;
	}

	private void flushJSonDataToCache(String jsonData, String fileName) {
		FileOutputStream fos = null;
		File f = new File(fileName);
		// Writes only when the file already exists, replacing its contents with UTF-8 bytes; no
		// file is created for an uncached article.
		if (f.exists()) {
			try {
				fos = new FileOutputStream(f);
				fos.write(jsonData.getBytes("utf-8"));
			} catch (Exception e) {
				Log.e("GetData", "Exception", e);
			} finally {
				// The stream is closed in finally, so it is released even when the write fails.
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						Log.e("GetData", "Exception", e);
					}
				}
			}

		}
	}

}
