/*
 * Loads a single article as a fastjson object from the "articles/article/" action, keyed by the
 * "Id" parameter.
 */
package com.wellalin.lezhi.business;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.utils.GetData;

import java.util.HashMap;
import java.util.Map;

public final class TextBLL {
    private static TextBLL instance = new TextBLL();

	private TextBLL(){}

	public static TextBLL Instance() {
		return instance;
	}
	
	public JSONObject returnJsonArrayDefault(Long Id) throws NullOrEmptyException{
		return returnJsonArray(Id);
    }

	public JSONObject returnJsonArray(Long Id) throws NullOrEmptyException {
		JSONObject jsonobject = null;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Id", Id);

			GetData gdata = new GetData();
			String action = "articles/article/";
			String jsonString = gdata.getData(action, map);
			Log.v("service1", "jsonString" + jsonString);
			// A null or empty body becomes NullOrEmptyException, which the first catch logs and
			// rethrows as a new instance. Any other failure, such as JSON that won't parse, is
			// logged and leaves null as the result.
			if (jsonString == null || jsonString.length() == 0) {
				throw new NullOrEmptyException();
			}
			jsonobject = JSON.parseObject(jsonString);
		} catch (NullOrEmptyException e) {
			Log.e("NullOrEmptyException", e.toString());
			throw new NullOrEmptyException();
		} catch (Exception e) {
			Log.e("Exception", e.toString());
			e.printStackTrace();
		}
		return jsonobject;
	}
}
