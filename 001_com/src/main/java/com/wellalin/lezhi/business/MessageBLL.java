/*
 * Singleton that pages through the notification timeline and returns each page as a JSON array.
 * The three entry points share a static page counter. Default resets it to 1, Before advances it,
 * and After steps it back but never below 1. Each then requests one page of the default size from
 * SystemInfo.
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

public final class MessageBLL {
	private static MessageBLL instance = new MessageBLL();
	/**
	 * This counter is static and shared by all callers, so paging from two places moves the same
	 * counter.
	 */
	private static int page = 1;

	private MessageBLL() {
	}

	public static MessageBLL Instance() {
		return instance;
	}

	public JSONArray returnJsonArrayDefault() throws NullOrEmptyException {
		page = 1;
		int count = SystemInfo
				.getDefaultPageSize(LezhiApplication.getContext());
		return returnJsonArray(count,page);
	}

	public JSONArray returnJsonArrayBefore() throws NullOrEmptyException {
		page++;
		int count = SystemInfo
				.getDefaultPageSize(LezhiApplication.getContext());
		return returnJsonArray(count,page);
	}

	public JSONArray returnJsonArrayAfter() throws NullOrEmptyException {
		page--;
		if (page < 1) {
			page = 1;
		}
		int count = SystemInfo
				.getDefaultPageSize(LezhiApplication.getContext());
		return returnJsonArray(count,page);
	}

	/**
	 * The page parameter shadows the static field. Every failure, including the
	 * NullOrEmptyException thrown inside the try for an empty reply, lands in the single catch, so
	 * callers get null instead of the exception.
	 */
	public JSONArray returnJsonArray(int count,int page) throws NullOrEmptyException {
		JSONArray jsonarray = null;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			
			map.put("count", count);
			map.put("page", page);
			GetData gdata = new GetData();
			
			String jsonString = gdata.getData("notification/timeline", map);
			Log.d("MessageBLL", "jsonString:"+jsonString);
			if (TextUtils.isEmpty(jsonString)) {
				throw new NullOrEmptyException();
			} else {
				jsonarray=JSON.parseArray(jsonString);
			}
			
		}  catch (Exception e) {
			Log.e("MessageBLL", "Exception", e);
			
			e.printStackTrace();
		}
		return jsonarray;
	}
}
