/*
 * Keeps per-user data in the app-private preferences file "UserInfo": the saved display size,
 * first-run and first-bookmark flags, login name and password, user id, access token and its
 * expiry time, the remember flag, the Weibo name and ID, a mention flag and the bookmark client
 * id. Each method opens the file by name and writes with commit(), so every save is on disk before
 * it returns and nothing is cached in memory. removeAll empties the whole file, after which every
 * getter falls back to its default: "" for strings, 0 for the display sizes and expiry time, -1
 * for the user id, and true for the two "first" flags.
 */
package com.wellalin.lezhi.info;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * UserInfo;设置用户信息
 *
 */
public final class UserInfo {
    
    /**
     * Private so the class is used only through its static methods.
     */
    private UserInfo() {
        
    }
    
    /**
     * 保存display高度
     * @param context
     * @param displayHeight
     */
    public static void saveDisplayHeight(Context context, int displayHeight) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // commit() blocks until the write finishes; its boolean result is ignored.
        sp.edit().putInt("displayHeight", displayHeight).commit();
    }
    
    /**
     * 获取本地保存预览图高度Height
     * @param context
     * @return
     */
    public static int getDisplayHeight(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Returns 0 when nothing was saved, which callers cannot tell apart from a saved height of
        // 0.
        return sp.getInt("displayHeight", 0);
    }
    
    /**
     * 保存display宽度
     * @param context
     * @param displayWidth
     */
    public static void saveDisplayWidth(Context context, int displayWidth) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        sp.edit().putInt("displayWidth", displayWidth).commit();
    }
    
    /**
     * 获取本地保存预览图宽度Width
     * @param context
     * @return
     */
    public static int getDisplayWidth(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        return sp.getInt("displayWidth", 0);
    }
    
    /**
     * 保存已非第一次进入（总是写入false）
     * @param context
     * @param firstTime
     */
    public static void saveFirstTime(Context context, Boolean firstTime) {     	
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        sp.edit().putBoolean("firstTime", false).commit();
    }
    
    /**
     * 获取本地保存是否第一次
     * @param context
     * @return
     */
    public static boolean isFirstTime(Context context) {
    	SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Stays true until saveFirstTime runs, and becomes true again after removeAll.
        return sp.getBoolean("firstTime", true);
    	
    }
    
    /**
     * 保存用户名
     * @param context
     * @param userName
     */
    public static void saveUserName(Context context, String userName) {     	
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        sp.edit().putString("userName", userName).commit();
    }
    
    /**
     * 获取本地保存用户名
     * @param context
     * @return
     */
    public static String getUserName(Context context) {
    	SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        return sp.getString("userName", "");
    	
    }
    
    /**
     * 保存密码
     * @param context
     * @param password
     */
    public static void savePassword(Context context, String password) {     	
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // The password is stored exactly as passed, in the same file as the user name and tokens.
        sp.edit().putString("password", password).commit();
    }
    
    /**
     * 获取密码
     * @param context
     * @return
     */
    public static String getPassword(Context context) {
    	SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        return sp.getString("password", "");
    	
    }
    
    /**
     * 保存乐知用户的userId
     * @param context
     * @param userId
     */
    public static void saveLezhiUserId(Context context, Long userId) {     	
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // The Long is unboxed for putLong, so passing null throws NullPointerException.
        sp.edit().putLong("userId", userId).commit();
    }
    
    /**
     * 获取乐知用户的userId
     * @param context
     * @return
     */
    public static Long getLezhiUserId(Context context) {
    	SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // -1 marks that no user id is stored; getLong returns a primitive, so the boxed result is
        // never null.
        return sp.getLong("userId", -1L);
    }

    /**
     * 保存accessToken
     * @param context
     * @param accessToken
     */
    public static void saveAccessToken(Context context, String accessToken) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        sp.edit().putString("accessToken", accessToken).commit();
    }
    
    /**
     * 获取accessToken
     * @param context
     * @return
     */
    public static String getAccessToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        return sp.getString("accessToken", "");
    }
    
    /**
     * 保存expiredTime
     * @param context
     * @param expiredTime
     */
    public static void saveExpiredTime(Context context, long expiredTime) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // The expiry is a long here, while AccountInfo keeps its Weibo expiry as a string.
        sp.edit().putLong("expiredTime", expiredTime).commit();
    }
    
    /**
     * 获取expiredTime
     * @param context
     * @return
     */
    public static Long getExpiredTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Returns 0 when unset or after removeAll; the result is boxed from a primitive and never
        // null.
        return sp.getLong("expiredTime", 0L);
    }
    
    /**
     * 保存isRember
     * @param context
     * @param isChecked
     */
    public static void saveRemember(Context context, boolean isChecked) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        sp.edit().putBoolean("isRember", isChecked).commit();
    }
    
    /**
     * 获取isRember
     * @param context
     * @return
     * 
     */
    public static boolean getRemember(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // False until saveRemember(true) is called, and false again after removeAll.
        return sp.getBoolean("isRember", false);
    }
    
    /**
     * 获取本地保存weiboUserName
     * @param context
     * @return
     */
    public static String getWeiboUserName(Context context){
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        return sp.getString("weiboUserName", "");
    }
    
    /**
     * 保存weiboUserName
     * @param context
     * @param weiboUserName
     */
    public static void saveWeiboUserName(Context context, String weiboUserName){
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        sp.edit().putString("weiboUserName", weiboUserName).commit();
    }
    
    /**
     * 获取WeiboUserID
     * @param context
     * @return
     */
    public static String getWeiboUserID(Context context){
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // This reads the "UserInfo" file, not AccountInfo's "accountInfo" file, so a Weibo ID
        // saved there is not seen here.
        return sp.getString("weiboUserID", "");
    }
    
    public static boolean isMentionedUser(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // The mention flag is false by default and after removeAll.
        return sp.getBoolean("mentioned_user", false);
    }
    
    public static void setMentionedUser(Context ctx, boolean mentioned) {
        SharedPreferences sp = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        sp.edit().putBoolean("mentioned_user", mentioned).commit();
    }
    
    /**
     * 保存WeiboUserID
     * @param context
     * @param userID
     */
    public static void saveWeiboUserID(Context context, String userID){
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        sp.edit().putString("weiboUserID", userID).commit();
    }
    
    /**
     * 清除所有用户信息
     * @param context
     */
    public static void removeAll(Context context){
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // clear() drops every key in this file, including the first-time flags and the bookmark
        // client id. It leaves the "accountInfo" and "lezhi" files unchanged.
        sp.edit().clear().commit();
    }
    
    /**
     * 保存是否第一次进入我的收藏夹
     * @param context
     * @param isFirst
     */
    public static void saveFirstGotoBookmark(Context context, Boolean isFirst) {     	
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
        sp.edit().putBoolean("firstBookmark", isFirst).commit();
    }
    
    /**
     * 获取本地保存是否第一次进入我的收藏夹
     * @param context
     * @return
     */
    public static boolean isFirstGotoBookmark(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // True until saveFirstGotoBookmark stores false, and true again after removeAll.
        return sp.getBoolean("firstBookmark", true);
    }
    
    /**
     * 保存收藏夹客户端id
     * @param context
     * @param clientId
     */
    public static void saveClientID(Context context, String clientId) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        sp.edit().putString("bookmark_client_id", clientId).commit();
    }
    
    /**
     * 获取收藏夹客户端id
     * @param context
     * @return
     */
    public static String getClientID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // When no client id is saved, including after removeAll, this returns the fixed string
        // "123456" instead of "".
        return sp.getString("bookmark_client_id", "123456");
    }
    
}
