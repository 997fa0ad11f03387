/*
 * Singleton that fetches the notification count from notification/count through
 * GetData.getDataForNotification and returns the parsed JSON object. returnNotificationJsonObject
 * only delegates to returnJsonObject.
 */
package com.wellalin.lezhi.business;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.utils.GetData;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description：用于读取notification 内容
*/
public final class NotificationBLL {
	private static NotificationBLL instance = new NotificationBLL();

	private NotificationBLL() {
	}

	public static NotificationBLL Instance() {
		return instance;
	}
	
	public JSONObject returnNotificationJsonObject() throws NullOrEmptyException {
        return returnJsonObject();
	}

	/**
	 * 获取通知数量
	 */
	public JSONObject returnJsonObject() throws NullOrEmptyException {
			JSONObject json = null;
			try {
				// No parameters are added, so the request goes out with an empty map.
				Map<String, Object> map = new HashMap<String, Object>();
				
				GetData gdata = new GetData();

				String jsonString = gdata.getDataForNotification("notification/count", map);
				Log.v("service", "jsonString" + jsonString);
				if (TextUtils.isEmpty(jsonString)) {
					throw new NullOrEmptyException();
				}

				json = JSON.parseObject(jsonString);

			} catch (NullOrEmptyException ne) {
				Log.e("NullOrEmptyException", ne.toString());
				// An empty reply reaches the caller as NullOrEmptyException. Network or parse
				// errors are only logged, and the method returns null.
				throw new NullOrEmptyException();
			} catch (Exception e) {
				Log.e("Exception", e.toString());
			}
			return json;
		}

}
