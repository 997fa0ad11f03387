/*
 * Singleton that pages through the friends' feed at feed/timeline, 20 items per request, via
 * GetData. One static page counter, shared by every caller, is reset by the default call and moved
 * down or up by the two scrolling calls. Those calls keep the counter between 1 and 10.
 */
package com.wellalin.lezhi.business;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.utils.GetData;

import java.util.HashMap;
import java.util.Map;

/**
 *@description 读取关注好友消息列表
 */

public final class FriendsNewsBLL {
    private static FriendsNewsBLL instance = new FriendsNewsBLL();
    private static int page = 1; //当前页数
    
    
    private FriendsNewsBLL(){};
    
    public static FriendsNewsBLL Instance()
    {
        return instance;
    }
    //返回默认好友消息列表
    public JSONArray returnJsonArrayDefault(String access_token,String access_token_secret)throws NullOrEmptyException {
    	page = 1;
    	return returnJsonArray(20, page, access_token, access_token_secret);
    }
    //向下滑动一页
    public JSONArray returnJsonArrayBefore(String access_token,String access_token_secret)throws NullOrEmptyException{
	    // Capped at 10, so from page 10 this call fetches page 10 again. The matching floor below
	    // keeps repeated upward scrolls at page 1.
	    page++;
	    if(page > 10){
	    	page = 10;
	    }	
    	return returnJsonArray(20, page, access_token, access_token_secret);
    }
    //向上滑动一页
    public JSONArray returnJsonArrayAfter(String access_token,String access_token_secret)throws NullOrEmptyException{
    	page--;
    	if(page < 1){
    		page = 1;
    	}
    	return returnJsonArray(20, page, access_token, access_token_secret);
    }   
    /**
     * The page argument, not the static counter, is what gets sent. An empty reply is only logged
     * here, and any failure leaves the result null.
     */
    public JSONArray returnJsonArray(int count,int page,String access_token,String access_token_secret){
        JSONArray jsonarray = null;
        try {
            Map<String,Object>map = new HashMap<String,Object>();
            map.put("count", count);
            map.put("page", page);
            //get data from server
            GetData gdata = new GetData();
            String jsonString = gdata.getData("feed/timeline",map);
            Log.v("service2", jsonString);
            if(jsonString == null || jsonString == ""){
            	throw new NullOrEmptyException();
            }
            //将返回的字符串转换成jsonarray
		    jsonarray = JSON.parseArray(jsonString);
         } catch (NullOrEmptyException e){
        	 Log.e("NullOrEmptyException", e.toString());
         } catch (Exception e) {
        	 Log.e("Exception", e.toString());
        	 e.printStackTrace();
        }
		return jsonarray;
        }
 }
