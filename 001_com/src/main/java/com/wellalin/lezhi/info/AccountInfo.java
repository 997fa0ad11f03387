/*
 * Keeps the Weibo account fields (user ID, token expiry time, access token and refresh token) as
 * strings in the app-private preferences file "accountInfo". Each method opens that file by name,
 * so no state is cached between calls and calls may come in any order. Every getter returns ""
 * when its key was never saved, and every setter commits before returning.
 */
package com.wellalin.lezhi.info;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * WeiboUserID;设置用户信息
 * 
 */
public final class AccountInfo {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private AccountInfo(){
		
	}
	
	/**
	 * 获取本地保存weiboUserID
	 * @param context
	 * @return
	 */
	public static String getWeiboUserID(Context context){
		SharedPreferences sp = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
		// The same key also exists in the "UserInfo" file, but that is a separate file, so the two
		// values never affect each other.
		return sp.getString("weiboUserID", "");
	}
	
	/**
	 * 保存weiboUserID
	 * @param context
	 * @param weiboUserID
	 */
	public static void saveWeiboUserID(Context context, String weiboUserID){
		SharedPreferences sp = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
		// commit() writes synchronously and returns a success flag, which is ignored here, so a
		// failed write goes unnoticed.
		sp.edit().putString("weiboUserID", weiboUserID).commit();
	}
	
	/**
	 * 保存Weibo访问token过期时间
	 * @param context
	 * @param weiboUserExpiredTime
	 */
	public static void saveWeiboExpiredTime(Context context, String weiboUserExpiredTime){
		SharedPreferences sp = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
		// The expiry is kept as text exactly as passed, and nothing here parses or checks it.
		sp.edit().putString("weiboUserExpiredTime", weiboUserExpiredTime).commit();
	}
	
	/**
	 * 获取Weibo访问token过期时间
	 * @param context
	 */
	public static String getWeiboExpiredTime(Context context){
		SharedPreferences sp = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
		return sp.getString("weiboUserExpiredTime", "");
	}
	
	/**
	 * 保存Weibo访问token
	 * @param context
	 * @param weiboAccessToken
	 */
	public static void saveWeiboAccessToken(Context context, String weiboAccessToken){
		SharedPreferences sp = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
		sp.edit().putString("weiboAccessToken", weiboAccessToken).commit();
	}
	
	/**
	 * 获取weiboAccessToken
	 * @param context
	 */
	public static String getWeiboAccessToken(Context context){
		SharedPreferences sp = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
		return sp.getString("weiboAccessToken", "");
	}
	
	/**
	 * 保存Weibo刷新token
	 * @param context
	 * @param weiboRefreshToken
	 */
	public static void saveWeiboRefreshToken(Context context, String weiboRefreshToken){
		SharedPreferences sp = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
		// Writing null through putString stores null for the key rather than "".
		sp.edit().putString("weiboRefreshToken", weiboRefreshToken).commit();
	}
	
	/**
	 * 获取weiboRefreshToken
	 * @param context
	 */
	public static String getWeiboRefreshToken(Context context){
		SharedPreferences sp = context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
		return sp.getString("weiboRefreshToken", "");
	}
}
