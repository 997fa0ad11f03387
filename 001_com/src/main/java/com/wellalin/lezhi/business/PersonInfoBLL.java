/*
 * Singleton for one user's profile and follow state. It fetches the profile from user/profile and
 * follows or unfollows through friendships/create and friendships/destroy, parsing each reply as a
 * JSON object. The profile call passes a map to GetData.getData, while the follow calls pass a
 * list of name-value pairs. All three turn a null or empty reply into NullOrEmptyException and
 * return null after any other failure, which is only printed.
 */
package com.wellalin.lezhi.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.utils.GetData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * @Description：个人信息实现类
 */
public final class PersonInfoBLL {
	private static PersonInfoBLL instance = new PersonInfoBLL();

	private PersonInfoBLL() {
	}

	public static PersonInfoBLL Instance() {
		return instance;
	}

	/**
	 * This is the same endpoint that LikeBLL.followResult calls, but this class returns the whole
	 * reply instead of a boolean.
	 */
	private static String followingUrl = "friendships/create";
	private static String unFollowingUrl = "friendships/destroy";
	private static String getPersonInfoUrl = "user/profile";

	/**
	 * @Description：此方法用于获取用户个人信息
	 * @param userid
	 *            :用户id
	 */
	public JSONObject returnJsonObjectPersonInfo(long userid)
			throws NullOrEmptyException {
		JSONObject json = null;
		Map<String, Object> map = new HashMap<String, Object>();
		// The id is sent in its string form, matching what the follow calls put into their
		// BasicNameValuePair.
		map.put("id", String.valueOf(userid));
		try {
			GetData gdata = new GetData();
			String jsonString = gdata.getData(getPersonInfoUrl,
					map);

			if (jsonString == null || jsonString.isEmpty()) {
				throw new NullOrEmptyException();
			} else {
				json = JSON.parseObject(jsonString);
			}
		} catch (NullOrEmptyException ne) {
			// A fresh exception is thrown so that the empty-reply case bypasses the catch-all
			// below.
			throw new NullOrEmptyException();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * @Description：此方法用于关注用户
	 * @param userid:用户id
	 */
	public JSONObject followUser(Long userid) throws NullOrEmptyException {
		JSONObject json = null;
		List<NameValuePair> entity = new ArrayList<NameValuePair>();
		// String.valueOf turns a null userid into "null", so a null id is still sent rather than
		// rejected.
		entity.add(new BasicNameValuePair("id", String.valueOf(userid)));

		try {
			GetData gdata = new GetData();
			String jsonString = gdata.getData(followingUrl,
					entity);
			if (jsonString == null || jsonString.isEmpty()) {
				throw new NullOrEmptyException();
			} else {
				json = JSON.parseObject(jsonString);
			}
		} catch (NullOrEmptyException ne) {
			throw new NullOrEmptyException();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * @Description：此方法用于取消关注用户
	 * @param userid:用户id
	 */
	public JSONObject UnFollowUser(Long userid) throws NullOrEmptyException {
		JSONObject json = null;
		List<NameValuePair> entity = new ArrayList<NameValuePair>();
		entity.add(new BasicNameValuePair("id", String.valueOf(userid)));

		try {
			GetData gdata = new GetData();
			String jsonString = gdata.getData(unFollowingUrl,
					entity);
			if (jsonString == null || jsonString.isEmpty()) {
				throw new NullOrEmptyException();
			} else {
				json = JSON.parseObject(jsonString);
			}
		} catch (NullOrEmptyException ne) {
			throw new NullOrEmptyException();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
}
