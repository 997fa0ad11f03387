/*
 * Posts statuses to Sina Weibo, with or without an image, and follows a user by screen name,
 * through weibo4j. The application object supplies the network check and the access token. It is
 * looked up on the first Instance call, so every use must go through Instance first. The posting
 * methods return the created Status, or null when offline or when any exception occurs.
 */
package com.wellalin.lezhi.business;

import android.util.Log;

import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.NetUtils;

import weibo4j.Friendships;
import weibo4j.Timeline;
import weibo4j.Weibo;
import weibo4j.model.Status;
import weibo4j.model.WeiboException;
import weibo4j.util.URLEncodeUtils;

public final class WeiboBLL {
	/**
	 * Filled lazily under the class lock in Instance; volatile makes the write visible to other
	 * threads.
	 */
	private static volatile LezhiApplication application;
	private static final String TAG="WeiboBLL";
	private static final WeiboBLL instance = new WeiboBLL();

	private WeiboBLL() {
	}

	public static WeiboBLL Instance() {
		synchronized (WeiboBLL.class) {
			if (application == null) {
				application = (LezhiApplication) LezhiApplication.getContext();
			}
		}
		return instance;
	}
	/**
	 * 发送状态到新浪微博
	 * @param content
	 */
	public Status returnStatus(String content,byte[] img) {
		return upload(content,img);
	}

	/**
	 * 发送状态到新浪微博
	 * @param content
	 * @throws NullOrEmptyException
	 */
	public Status returnStatus(String content) throws NullOrEmptyException {
		return update(content);
	}

	private Status upload(String content,byte[] img){
		Status status = null;
		try {
			// When offline no request is made and null is returned.
			if (NetUtils.isOnline(application)) {
				Weibo weibo = new Weibo();
				weibo.setToken(application.getAccessToken());
				Timeline timeline = new Timeline();
				// In this file only the upload path URL-encodes the text; update sends the content
				// unchanged.
				Status statusTemp = timeline.UploadStatus(
						URLEncodeUtils.encodeURL(content), img);
				Log.d(TAG, statusTemp.getId() + " : " + statusTemp.getText()
						+ "  " + statusTemp.getCreatedAt());
				status = statusTemp;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return status;
	}
	
	private Status update(String content) {
		Status status = null;
		try {
			if (NetUtils.isOnline(application)) {
				Weibo weibo = new Weibo();
				weibo.setToken(application.getAccessToken());
				Timeline timeline = new Timeline();
				Status statusTemp = timeline.UpdateStatus(content);
				Log.d(TAG, statusTemp.getId() + " : " + statusTemp.getText()
						+ "  " + statusTemp.getCreatedAt());
				status = statusTemp;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return status;
	}
	
	/**
	 * Unlike posting, there is no online check here. A WeiboException is logged and swallowed, so
	 * the caller gets no sign of failure.
	 */
	public void createFriend(String mention){
		Weibo weibo = new Weibo();
		weibo.setToken(application.getAccessToken());
		Friendships friendship=new Friendships();
		try {
			friendship.createFriendshipsByName(mention);
		} catch (WeiboException e) {
			Log.e(TAG,"WeiboException",e);
		}
	}
}
