/*
 * Singleton that pages through the articles liked by a user id, fetching each page as a JSON array
 * from articles/likeList. Default, Before and After move one static page counter (reset to 1,
 * advance, step back with a floor of 1). Each then fetches a page of the default size from
 * SystemInfo. An empty reply surfaces as NullOrEmptyException; other failures are logged and give
 * null.
 */
package com.wellalin.lezhi.business;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.GetData;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.util.HashMap;
import java.util.Map;

public final class MyRecommendBLL {
	private static MyRecommendBLL instance = new MyRecommendBLL();
	/**
	 * This counter is shared by the three paging methods. returnJsonArray takes its page number
	 * explicitly, so any page can be fetched without moving the counter.
	 */
	private static int page = 1;

	private MyRecommendBLL() {
	}

	public static MyRecommendBLL Instance() {
		return instance;
	}

	/**
	 * accessToken and accessTokenSecret are passed on to returnJsonArray, which does not add them
	 * to the request map.
	 */
	public JSONArray returnJsonArrayDefault(long id, String accessToken,
			String accessTokenSecret) throws NullOrEmptyException {
		page = 1;
		int count = SystemInfo
				.getDefaultPageSize(LezhiApplication.getContext());
		return returnJsonArray(id, count, page, accessToken, accessTokenSecret);
	}

	public JSONArray returnJsonArrayBefore(long id, String accessToken,
			String accessTokenSecret) throws NullOrEmptyException {
		page++;
		int count = SystemInfo
				.getDefaultPageSize(LezhiApplication.getContext());
		return returnJsonArray(id, count, page, accessToken, accessTokenSecret);
	}

	/**
	 * From page 1 this stays on 1 and fetches the first page again; for example, Default followed
	 * by After requests page 1 both times.
	 */
	public JSONArray returnJsonArrayAfter(long id, String accessToken,
			String accessTokenSecret) throws NullOrEmptyException {
		page--;
		if (page < 1) {
			page = 1;
		}
		int count = SystemInfo
				.getDefaultPageSize(LezhiApplication.getContext());
		return returnJsonArray(id, count, page, accessToken, accessTokenSecret);
	}

	public JSONArray returnJsonArray(long id, int count, int pageNo,
			String accessToken, String accessTokenSecret)
			throws NullOrEmptyException {
		JSONArray jsonarray = null;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", id);
			map.put("count", count);
			Log.v("online", "FriendNewsBll ->returnJsonArray:" + count);
			map.put("page", pageNo);
			Log.v("online", "FriendNewsBll ->returnJsonArray:" + pageNo);
			GetData gdata = new GetData();
			
			String jsonString = gdata.getData("articles/likeList", map);
			Log.v("online", "MyRecommendBLL returnJsonArray jsonString:"+jsonString);
			if (TextUtils.isEmpty(jsonString)) {
				throw new NullOrEmptyException();
			} else {
				jsonarray= JSON.parseArray(jsonString);
			}
		} catch (NullOrEmptyException ne) {
			Log.e("NullOrEmptyException", ne.toString());
			// The exception is rethrown so that the empty-reply case is not absorbed by the
			// general catch below.
			throw new NullOrEmptyException();
		} catch (Exception e) {
			Log.e("Exception", e.toString());
			e.printStackTrace();
		}
		return jsonarray;
	}
}
