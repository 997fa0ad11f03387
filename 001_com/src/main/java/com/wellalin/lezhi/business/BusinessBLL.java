/*
 * Eagerly created singleton that asks the user/follower endpoint, through GetData, for the
 * followers of one user ID and parses the reply into a JSONArray.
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
 *@description 读取用户粉丝列表
 */

public final class BusinessBLL {
    private static BusinessBLL instance = new BusinessBLL();
    
    private BusinessBLL(){};
    
    public static BusinessBLL Instance()
    {
        return instance;
    }


    /**
     * Same as returnJsonArray, with no extra defaults applied.
     */
    public JSONArray returnJsonArrayDefault(Long id)throws NullOrEmptyException{
    	return returnJsonArray(id);
    }
    public JSONArray returnJsonArray(Long id)throws NullOrEmptyException{
        JSONArray jsonarray = null;
        try {   
                Map<String,Object>map = new HashMap<String,Object>();
                map.put("id", id);
                //get data from server
                GetData gdata = new GetData();
                String jsonString = gdata.getData("user/follower",map);
                Log.v("service", "jsonString" + jsonString);
                // An empty reply surfaces to the caller as a fresh NullOrEmptyException. Any other
                // failure, such as unparsable JSON, is logged and swallowed, so the caller gets
                // null.
                if(jsonString == null || jsonString == ""){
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
    
}
