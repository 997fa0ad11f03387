/*
 * Process-wide application object. onCreate stores the instance in a static field and reloads the
 * saved user id, token and Weibo uid. After that, the static helpers serve the context and screen
 * size, and the instance getters and setters hold the session state. The server domain is read
 * lazily from a class-path properties file and then cached for later calls.
 */
package com.wellalin.lezhi.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.wellalin.lezhi.db.DBThread;
import com.wellalin.lezhi.info.UserInfo;

import java.io.InputStream;
import java.util.Properties;

/**
 * 应用对象：保存当前会话（乐知用户id、token、微博uid），提供全局Context、屏幕尺寸和服务器地址。
 */
public class LezhiApplication extends Application {
	private static final String TAG = "LezhiApplication";

	/**
	 * Set only in onCreate, so before then getContext returns null and getWidth and getHeight
	 * throw.
	 */
	private static LezhiApplication instance;

	private static DBThread messageDBThread;

	private Long lezhiUserId;

	private String accessToken;

	private String weiboUID;

	private String domain;

	private boolean flag = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before the UserInfo reads so that static callers reached during them already
		// see the instance.
		instance = this;
		// 恢复上次保存的登录信息，重启后仍保持登录
		lezhiUserId = UserInfo.getLezhiUserId(this);
		accessToken = UserInfo.getAccessToken(this);
		weiboUID = UserInfo.getWeiboUserID(this);
	}

	/**
	 * 返回Application对象本身，调用者可以强转为LezhiApplication
	 */
	public static Context getContext() {
		return instance;
	}

	/**
	 * 消息数据库的Looper线程，第一次调用时启动
	 */
	public static synchronized DBThread getMessageDBThread() {
		// Created once under the class lock, so concurrent first callers all share one DBThread.
		if (messageDBThread == null) {
			messageDBThread = new DBThread();
		}
		return messageDBThread;
	}

	/** 屏幕宽度(px) */
	public static int getWidth() {
		return instance.getResources().getDisplayMetrics().widthPixels;
	}

	/** 屏幕高度(px) */
	public static int getHeight() {
		return instance.getResources().getDisplayMetrics().heightPixels;
	}

	public Long getLezhiUserId() {
		return lezhiUserId;
	}

	public void setLezhiUserId(Long lezhiUserId) {
		this.lezhiUserId = lezhiUserId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getWeiboUID() {
		return weiboUID;
	}

	public void setWeiboUID(String weiboUID) {
		this.weiboUID = weiboUID;
	}

	/**
	 * 服务器地址，读取class path中hudee.properties的domain，以"/"结尾
	 */
	public synchronized String getDomain() {
		if (domain == null) {
			InputStream in = getClassLoader().getResourceAsStream("hudee.properties");
			// A missing file returns null without caching anything, so each later call tries
			// again. A failed load also leaves domain null, to be retried.
			if (in == null) {
				Log.e(TAG, "hudee.properties not found");
				return null;
			}
			try {
				Properties props = new Properties();
				props.load(in);
				domain = props.getProperty("domain");
			} catch (Exception e) {
				Log.e(TAG, "load hudee.properties", e);
			} finally {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return domain;
	}

	/** 缓存文件后缀 */
	public String getSuffix() {
		return ".txt";
	}

	public Boolean getFlag() {
		// Boxed to Boolean on return; it starts false.
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
