/*
 * Eagerly created singleton that pages through the comments for one source from the
 * comments/timeline endpoint via GetData, returning them as a JSONArray. The three public
 * shortcuts fix count at 20 and differ only in whether they bound the window by maxId, by sinceId
 * or by neither.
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
 *@discription 读取评论信息
 */
public final class CommentBLL {
    private static CommentBLL instance = new CommentBLL();
    private String commentsUrl = "comments/timeline";
    private CommentBLL(){};
    
    public static synchronized CommentBLL Instance() {
        return instance;
    }  
    
    public JSONArray returnJsonArrayDefault(int page,long sourceId) throws NullOrEmptyException{
    	return returnJsonArray(0,0,20,page,sourceId);
    }
    public JSONArray returnJsonArrayBefore(long maxId,int page, int sourceId) throws NullOrEmptyException{
    	return returnJsonArray(0,maxId,20,page,sourceId);
    }
    public JSONArray returnJsonArrayAfter(long sinceId, int page, int sourceId) throws NullOrEmptyException{
    	return returnJsonArray(sinceId,0,20,page,sourceId);
    }
    public JSONArray returnJsonArray(long sinceId, long maxId,int count, int page, long sourceId) throws NullOrEmptyException{
        // Starts as an empty array, so a swallowed failure other than an empty reply returns an
        // empty array rather than null.
        JSONArray jsonarray = new JSONArray();
        try {
            //get data from server
            Map<String,Object>map = new HashMap<String,Object>();
            
            // Parameters left at their defaults (0 for sinceId, maxId and page, 20 for count) are
            // not sent, while sourceId always is. For example, returnJsonArrayBefore(500, 2, 7)
            // sends only maxId=500, page=2 and sourceId=7.
            if (sinceId != 0) { //0是缺省值,可以不传递参数
            	map.put("sinceId", sinceId);
            }
            if (maxId != 0) {
            	map.put("maxId", maxId);
            }
            if (count != 20) {
            	map.put("count", count);
            }
            if (page != 0) {
            	map.put("page", page);
            }
            map.put("sourceId", sourceId);
    		GetData gdata = new GetData();
            String jsonString = gdata.getData(commentsUrl,map);
    		if(jsonString == null || jsonString == ""){
            	throw new NullOrEmptyException();
            }
    		jsonarray = JSON.parseArray(jsonString);

        }catch (NullOrEmptyException e){
        	Log.e("NullOrEmptyException", e.toString());
        	throw new NullOrEmptyException();
        } catch (Exception e) {
        	Log.e("CommentBLL", "Exception", e);
        }
		return jsonarray;
        
    }

}
