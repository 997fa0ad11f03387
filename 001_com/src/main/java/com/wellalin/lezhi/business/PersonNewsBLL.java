/*
 * Singleton that pages through a user's feed from feed/user, 20 items per page. The paging methods
 * share a public static page counter. Default resets it to 1 and can pass a maxId. Before advances
 * it up to a cap of 10. After steps it back to no less than 1. Before and After both pass -1,
 * which leaves maxId out. An empty reply is only logged, and null is returned.
 */
package com.wellalin.lezhi.business;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.utils.GetData;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description：个人新鲜文实现类
 */
public class PersonNewsBLL {
	/**
	 * This counter is public and static, so any class can read or reset the page that the next
	 * Before or After call starts from.
	 */
	public static int page = 1;
	String personNewsUrl = "feed/user";
	private static PersonNewsBLL instance = new PersonNewsBLL();

	private PersonNewsBLL() {
	}

	public static PersonNewsBLL Instance() {
		return instance;
	}

	public JSONArray returnJsonArrayDefault(long userid, long maxId)
			throws NullOrEmptyException {
		page = 1;
		return returnJsonArray(userid, maxId, 20, page);
	}

	public JSONArray returnJsonArrayBefore(long userid)
			throws NullOrEmptyException {
		page++;
		// The page is capped at 10, so calling Before on page 10 requests page 10 again.
		if (page > 10) {
			page = 10;
		}
		return returnJsonArray(userid, -1, 20, page);
	}

	public JSONArray returnJsonArrayAfter( long userid)
			throws NullOrEmptyException {
		page--;
		if (page < 1) {
			page = 1;
		}
		return returnJsonArray(userid, -1, 20, page);
	}

	public JSONArray returnJsonArray(long userid, long maxId, int count,
			int page) throws NullOrEmptyException {
		JSONArray jsonarray = null;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			
			map.put("id", userid);
			// -1 means no maxId. Any other value, including 0, is sent.
			if (maxId != -1) {
				map.put("maxId", maxId);
			}
			map.put("count", count);
			map.put("page", page);
			
			GetData gdata = new GetData();
			String jsonString = gdata.getData(this.personNewsUrl,
					map);
			if (TextUtils.isEmpty(jsonString)) {
				throw new NullOrEmptyException();
			} else {
				jsonarray = JSON.parseArray(jsonString);
			}
		} catch (NullOrEmptyException ne) {
			Log.e("NullOrEmptyException", ne.toString());
		} catch (Exception e) {
			Log.e("Exception", e.toString());
			e.printStackTrace();
		}
		return jsonarray;
	}

}
