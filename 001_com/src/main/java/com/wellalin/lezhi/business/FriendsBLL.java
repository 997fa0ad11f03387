/*
 * Gives two views of friends. The first is the users a given ID follows, read from the
 * user/following endpoint through GetData as a JSONArray. The second is the bilateral friends of
 * the signed-in user as Friend lists, taken either live through the weibo4j Friendships call or
 * from the local database via DBHelper. saveFriends is what fills that database, so a fresh fetch
 * must be saved before a non-forced read returns it.
 */
package com.wellalin.lezhi.business;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.wellalin.lezhi.bean.Friend;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.DBHelper;
import com.wellalin.lezhi.utils.GetData;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weibo4j.Friendships;
import weibo4j.Weibo;
import weibo4j.model.UserWapper;
import weibo4j.model.WeiboException;

/**
 *@description 读取用户关注列表
 */

public final class FriendsBLL {
    private static final FriendsBLL instance = new FriendsBLL();
    
    private FriendsBLL(){};
    
    public static FriendsBLL Instance()
    {
        return instance;
    }
    
    public JSONArray returnJsonArrayDefault(Long id) throws NullOrEmptyException{
    	return returnJsonArray(id);
    }
    
    public JSONArray returnJsonArray(Long id) throws NullOrEmptyException{
    	JSONArray jsonarray = null;
        try {    
                Map<String,Object>map = new HashMap<String,Object>();
                map.put("id", id);
 
                //get data from server
                GetData gdata = new GetData();
                String jsonString = gdata.getData("user/following",map);
                Log.v("service", "jsonString" + jsonString);
                // TextUtils.isEmpty catches both null and empty replies, which are rethrown as a
                // new NullOrEmptyException. Any other failure is logged and the method returns
                // null.
                if(TextUtils.isEmpty(jsonString)){
                	throw new NullOrEmptyException();
                }

            jsonarray = JSON.parseArray(jsonString);
            
         } catch (NullOrEmptyException e){
        	 Log.e("NullOrEmptyException", e.toString());
        	 throw new NullOrEmptyException();
         } catch (Exception e) {
        	 Log.e("Exception", e.toString());
        	 e.printStackTrace();
        } 
         return jsonarray;
        }
    
    /**
     * 从网络获取微博好友列表
     * @throws WeiboException
     */
    public List<Friend> getAllWeiboFriends() throws WeiboException {
		// The cast requires getContext to return the application object itself. The token is set
		// on a Weibo instance before Friendships is created, and the user ID read from UserInfo is
		// the one whose bilateral friends are fetched.
		LezhiApplication application = (LezhiApplication) LezhiApplication.getContext();
		Weibo weibo = new Weibo();
		weibo.setToken(UserInfo.getAccessToken(application));
		String uid = UserInfo.getWeiboUserID(LezhiApplication.getContext());
		Friendships friendships = new Friendships();
		UserWapper users = friendships.getFriendsBilateral(uid);
		return Friend.convertUserToFriend(users);
	}
    
    /**
     * 从数据库获取好友列表
     */
    public List<Friend> getAllSavedWeiboFriends() {
    	DBHelper db = new DBHelper(LezhiApplication.getContext());
		return db.loadFriends();
    }
    
    /**
     * 获取微博好友列表
     * @param forceFetch 是否强制从网络获取
     * @throws WeiboException
     */
    public List<Friend> getAllFriends(boolean forceFetch) throws WeiboException {
    	if (forceFetch) {
    		return getAllWeiboFriends();
    	} else {
    		return getAllSavedWeiboFriends();
    	}
    }
    
    public boolean saveFriends(List<Friend> friends) {
    	DBHelper db = new DBHelper(LezhiApplication.getContext());
    	// All stored friends are deleted before the new list is written, so the table is replaced
    	// rather than merged. The result is whatever saveFirends reports.
    	db.deleteAllFriends();
    	return db.saveFirends(friends);
    }

}
