/*
 * Wraps weibo4j for one signed-in account held in static state. The shared Weibo instance holds
 * the access token and userID names the account used by the profile and friendship queries. A
 * token is stored by init at startup (only when it has not expired), by password login, and by the
 * code and refresh-token exchanges. getUID fetches the id from the server and stores it. showUser,
 * showFollowers and showFriendsBilateral read userID, so init or getUID must run first or they
 * pass null.
 */
package com.wellalin.lezhi.utils;

import android.content.Context;
import android.text.TextUtils;

import com.wellalin.lezhi.info.AccountInfo;

import weibo4j.Account;
import weibo4j.Friendships;
import weibo4j.Oauth;
import weibo4j.Timeline;
import weibo4j.Users;
import weibo4j.Weibo;
import weibo4j.http.AccessToken;
import weibo4j.http.ImageItem;
import weibo4j.model.Paging;
import weibo4j.model.Status;
import weibo4j.model.User;
import weibo4j.model.UserWapper;
import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;
import weibo4j.util.URLEncodeUtils;

/**
 * 微博帮助类
 * 
 */
public final class WeiboHelper {

	/**
	 * Every token-setting method below stores the token on this instance; the per-call API objects
	 * such as Users and Timeline are built without it here.
	 */
	private static Weibo weibo = new Weibo();
	private static String userID;

	private WeiboHelper() {
	}

	/**
	 * 初始化Weibo
	 * 
	 * @param token
	 * @param expiredIn
	 * @param context
	 */
	public static void init(String token, String expiredIn, Context context) {
		// Both values must be non-empty. isExpired parses expiredIn with Long.valueOf, so a
		// non-numeric value throws NumberFormatException out of init.
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expiredIn)) {
			if (!isExpired(expiredIn)) {
				weibo.setToken(token);
				// The user id is read from locally stored account info, not fetched from the
				// server.
				userID = AccountInfo.getWeiboUserID(context);
			}
		}
	}

	/**
	 * 通过页面跳转授权
	 * 
	 * @return
	 * @throws WeiboException
	 */
	public static String authorize() throws WeiboException {
		Oauth oauth = new Oauth();
		// Stores no token here; the code-based exchange in getAccessTokenByCode is what sets one.
		return oauth.authorize("code");
	}

	/**
	 * 带用户名和密码的授权方式
	 * 
	 * @param username
	 * @param password
	 * @return
	 * @throws WeiboException
	 */
	public static String authorize(String username, String password)
			throws WeiboException {
		Oauth oauth = new Oauth();
		// Sets the token but not userID, so getUID is still needed before the user-specific
		// queries.
		AccessToken accessToken = oauth.authorize(username, password);
		weibo.setToken(accessToken.getAccessToken());
		return accessToken.getAccessToken();
	}

	/**
	 * 启动隐式授权
	 * 
	 * @return
	 * @throws WeiboException
	 */
	public static String authorize2() throws WeiboException {
		Oauth oauth = new Oauth();
		// Uses the token response type and stores nothing on the shared instance.
		return oauth.authorize("token");
	}

	/**
	 * 根据返回Code获得登录TOKEN
	 * 
	 * @param authorizationCode
	 * @return
	 * @throws WeiboException
	 */
	public static String getAccessTokenByCode(String authorizationCode)
			throws WeiboException {
		Oauth oauth = new Oauth();
		AccessToken accessToken = oauth.getAccessTokenByCode(authorizationCode);
		weibo.setToken(accessToken.getAccessToken());
		return accessToken.getAccessToken();
	}

	/**
	 * 根据RefreshToken获得新的登录TOKEN
	 * 
	 * @param refreshToken
	 * @return
	 * @throws WeiboException
	 */
	public static String getAccessTokenByRefreshToken(String refreshToken)
			throws WeiboException {
		Oauth oauth = new Oauth();
		AccessToken accessToken = oauth
				.getAccessTokenByRefreshToken(refreshToken);
		weibo.setToken(accessToken.getAccessToken());
		return accessToken.getAccessToken();
	}

	/**
	 * 获取当前绑定用户的UID
	 * 
	 * @return
	 * @throws WeiboException
	 */
	public static String getUID() throws WeiboException {
		String uid = null;
		Account account;
		try {
			account = new Account();
			// If the response lacks uid, getString throws before the assignment, so userID keeps
			// its old value and null is returned.
			JSONObject json = account.getUid();
			userID = json.getString("uid");
			uid = userID;
		} catch (JSONException e) {
		}
		return uid;
	}

	/**
	 * 获取用户的详细信息
	 * 
	 * @return
	 * @throws WeiboException
	 */
	public User showUser() throws WeiboException {
		Users um = new Users();
		return um.showUserById(userID);
	}

	/**
	 * 获取当前用户的粉丝
	 * 
	 * @return
	 * @throws WeiboException
	 */
	public UserWapper showFollowers() throws WeiboException {
		Friendships fm = new Friendships();
		return fm.getFollowersById(userID);
	}

	public UserWapper showFollowers(int pageNo, int pageSize)
			throws WeiboException {
		Friendships fm = new Friendships();
		// Note the argument order here: page size comes before page number.
		return fm.getFollowersById(userID, pageSize, pageNo);
	}

	/**
	 * 获取当前用户的互粉好友
	 * 
	 * @return
	 * @throws WeiboException
	 */
	public UserWapper showFriendsBilateral() throws WeiboException {
		Friendships fm = new Friendships();
		return fm.getFriendsBilateral(userID);
	}

	public UserWapper showFriendsBilateral(int pageNo, int pageSize)
			throws WeiboException {
		Friendships fm = new Friendships();
		// Paging carries the page number and count. The 0 passed below is forwarded unchanged.
		Paging page = new Paging(pageNo);
		page.setCount(pageSize);
		return fm.getFriendsBilateral(userID, 0, page);
	}

	/**
	 * 发表一条微博
	 * 
	 * @param status
	 * @return
	 * @throws WeiboException
	 */
	public static Status updateStatus(String status) throws WeiboException {
		Timeline tm = new Timeline();
		// The text is URL-encoded before sending, whereas uploadStatus passes its text as given.
		return tm.UpdateStatus(URLEncodeUtils.encodeURL(status));
	}

	/**
	 * 上传图片并发布一条微博
	 * 
	 * @param status
	 * @param b
	 * @return
	 * @throws WeiboException
	 */
	public static Status uploadStatus(String status, byte[] b)
			throws WeiboException {
		Timeline tm = new Timeline();
		return tm.UploadStatus(status, new ImageItem(b));
	}

	/**
	 * 判断Token是否过期
	 * 
	 * @param expiredIn
	 * @return
	 */
	public static boolean isExpired(String expiredIn) {
		boolean isExpired = true;
		// expiredIn is an absolute time in seconds since the epoch, not a duration. For example
		// "100" becomes 100000 ms, which is earlier than now, so it counts as expired.
		long time = Long.valueOf(expiredIn) * 1000;
		if (time > System.currentTimeMillis()) {
			isExpired = false;
		}
		return isExpired;
	}

}
