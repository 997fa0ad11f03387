/*
 * Singleton that sends two id-keyed requests through GetData. One fetches the users who liked an
 * item as a JSON array. The other asks the server to follow and reports the boolean "following"
 * field of the reply. Both turn an empty reply into NullOrEmptyException, while any other failure
 * is only logged and leaves the default result (null or false).
 */
package com.wellalin.lezhi.business;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.utils.GetData;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description：用户手机端调用通用方法的业务逻辑代码片段
*/
public final class LikeBLL {
	private static LikeBLL instance = new LikeBLL();

	private LikeBLL() {
	}

	public static LikeBLL Instance() {
		return instance;
	}

	private String likedUserUrl = "articles/likeUsers";
	private String followUrl="friendships/create";
	public JSONArray returnJsonArrayDefault(Long id)
			throws NullOrEmptyException {
       return returnJsonArray( id);
	}

		/**
		 * Callers must check for null, because a failure other than an empty reply is logged and
		 * null is returned.
		 */
		public JSONArray returnJsonArray(Long id) throws NullOrEmptyException {
			JSONArray jsonarray = null;
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				GetData gdata = new GetData();
				String jsonString = gdata.getData(likedUserUrl, map);
				Log.v("service", "jsonString" + jsonString);
				if (TextUtils.isEmpty(jsonString)) {
					throw new NullOrEmptyException();
				}
				jsonarray = JSON.parseArray(jsonString);
			} catch (NullOrEmptyException ne) {
				Log.e("NullOrEmptyException", ne.toString());
				// A fresh exception is thrown here so that the empty-reply case escapes the
				// general catch below and reaches the caller.
				throw new NullOrEmptyException();
			} catch (Exception e) {
				Log.e("Exception", e.toString());
				e.printStackTrace();
			}
			return jsonarray;
		}

		public boolean followResult(Long id)
				throws NullOrEmptyException {
			boolean result = false;
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				GetData gdata = new GetData();
				String jsonString = gdata.getData(followUrl, map);
				Log.v("service", "jsonString" + jsonString);
				if (TextUtils.isEmpty(jsonString)) {
					throw new NullOrEmptyException();
				}
				JSONObject json=JSON.parseObject(jsonString);
				// getBooleanValue gives false when the key is missing, so a reply without
				// "following" reads as not followed.
				result = json.getBooleanValue("following");
			} catch (NullOrEmptyException ne) {
				Log.e("NullOrEmptyException", ne.toString());
				throw new NullOrEmptyException();
			} catch (Exception e) {
				Log.e("Exception", e.toString());
				e.printStackTrace();
			}
			return result;
		}

}
