/*
 * Fetches recommended-article lists from the "articles/recList" action as fastjson arrays. Every
 * public fetch ends in returnJsonArray, which sends the page size and page number and parses the
 * reply. The refresh, before and after methods first move a static page counter that all callers
 * share. returnJsonArrayThread always asks for page 1 and retries.
 */
package com.wellalin.lezhi.business;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.GetData;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class RecommendBLL {
	private static RecommendBLL instance = new RecommendBLL();
	/**
	 * Static, so every caller moves the same counter; it starts at 1, and returnJsonArrayAfter
	 * keeps it at 1 or more.
	 */
	private static int page = 1;
	private static int retryNum = 3;
	
	private  RecommendBLL(){}
	
	public static RecommendBLL Instance(){
		return instance;
	}

	public JSONArray returnJsonArrayThread(String token, String tokenSecret) throws NullOrEmptyException, IOException{
		int pageSize = SystemInfo.getDefaultPageSize(LezhiApplication.getContext());
		// A null array is retried just like an IOException. With retryNum 3: null on try 0, an
		// IOException on try 1 is swallowed, and an IOException on try 2 is rethrown; three null
		// results end in null.
		for (int i = 0; i < retryNum; i++) {
			try {
				JSONArray array = returnJsonArray(pageSize, 1, token, tokenSecret);
				if (array != null) {
					return array;
				}
			} catch (IOException e) {
				if (i == retryNum - 1) {
					throw e;
				}
			}
		}
		return null;
	}
	
	public JSONArray returnJsonArrayDefaultRefresh(String token, String tokenSecret) throws NullOrEmptyException, IOException{
		page = 1;
		int pageSize=SystemInfo.getDefaultPageSize(LezhiApplication.getContext());
		return returnJsonArray(pageSize, page, token, tokenSecret);
	}
	
	public JSONArray returnJsonArrayBefore(String token, String tokenSecret) throws NullOrEmptyException, IOException{
		// Moves one page on, e.g. 2 becomes 3; the counter is not rolled back if the fetch then
		// fails.
		page++;
		int pageSize=SystemInfo.getDefaultPageSize(LezhiApplication.getContext());
		return returnJsonArray(pageSize, page, token, tokenSecret);
	}

	public JSONArray returnJsonArrayAfter(String token, String tokenSecret) throws NullOrEmptyException, IOException{
		page--;
		// Clamped so that going back from page 1 stays on page 1.
		if (page < 1) {
			page = 1;
		}
		int pageSize=SystemInfo.getDefaultPageSize(LezhiApplication.getContext());
		return returnJsonArray(pageSize, page, token, tokenSecret);
	}
	
	public JSONArray returnJsonArray(int count, int pageNo, String token, String tokenSecret) throws IOException {
		JSONArray jsonarray = null;
		try {
			Map<String,Object> map=new HashMap<String, Object>();
			map.put("count", count);
			map.put("page", pageNo);
			GetData gdata=new GetData();
			String action="articles/recList";
			String jsonString=gdata.getData(action, map);
			// A null or empty body leaves null, which is the same result as the parse failure
			// caught below.
			if (!TextUtils.isEmpty(jsonString)) {
				jsonarray = JSON.parseArray(jsonString);
			}
		} catch(JSONException e) {
			Log.e("RecommendBLL::JSONException", e.toString());
		}
		return jsonarray;
	}
}
