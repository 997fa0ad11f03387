/*
 * Singleton that fetches popular articles from articles/popList through GetData, one category id
 * at a time, keeping a separate current page for each category in a concurrent map. The default
 * call resets a category to page 1, and returnJsonArrayBefore advances it and fetches the next
 * page. Page size is read from SystemInfo on every request.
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

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HotManBLL {
	private static final HotManBLL instance = new HotManBLL();
	/** 各分类的当前页：热门的每个分类标签页各自翻页 */
	private static final Map<Integer, Integer> pages = new ConcurrentHashMap<Integer, Integer>();
	private String hotArticlesUrl = "articles/popList";

	private HotManBLL() {
	};

	public static HotManBLL Instance() {
		return instance;
	}

	public JSONArray returnJsonArrayDefault(int cid)
			throws NullOrEmptyException {
		pages.put(cid, 1);
		return returnJsonArray(cid, 1);
	}

	public JSONArray returnJsonArrayBefore(int cid)
			throws NullOrEmptyException {
		Integer page = pages.get(cid);
		// A category never loaded before counts as page 1, so its first call here fetches page 2.
		page = (page == null ? 1 : page) + 1;
		pages.put(cid, page);
		return returnJsonArray(cid, page);
	}

	public JSONArray returnJsonArray(int cid, int page)
			throws NullOrEmptyException {

		JSONArray jsonarray = null;

		int pageSize = SystemInfo.getDefaultPageSize(LezhiApplication.getContext());

        try{          
			Map<String,Object>parametervalues = new HashMap<String, Object>();
			parametervalues.put("cid", cid);
			parametervalues.put("count", pageSize);
			parametervalues.put("page", page);
			GetData gdata = new GetData();
			//get data from server
	        String jsonString = gdata.getData(hotArticlesUrl,parametervalues);
	        Log.d("HotManBLL", "jsonString" + jsonString);
	        // An empty reply is rethrown as the same exception instance after logging. Unparsable
	        // JSON and any other failure are logged and yield null.
	        if(TextUtils.isEmpty(jsonString)){
	        	throw new NullOrEmptyException();
	        }
            jsonarray = JSON.parseArray(jsonString);
            Log.d("HotManBLL", "ddd" + jsonarray.size());
        } catch (JSONException e) {
        	Log.e("HotManBLL", "JSONException", e);
        } catch (NullOrEmptyException e){
        	Log.e("HotManBLL", "NullOrEmptyException", e);
        	throw e;
        } catch (Exception e) {
        	Log.e("HotManBLL", "Exception", e);
		}
		return jsonarray;
	}

}
