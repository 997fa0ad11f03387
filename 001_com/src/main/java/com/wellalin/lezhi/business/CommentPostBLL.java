/*
 * Posts a comment to the comments/create endpoint as form pairs through GetData and parses the
 * reply into a JSONObject. The two public overloads differ only in whether a cid pair is added,
 * and each delegates to a private builder. Both return a single object.
 */
package com.wellalin.lezhi.business;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.utils.GetData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 *@discription 提交评论
 */
public final class CommentPostBLL {
    private static final CommentPostBLL instance = new CommentPostBLL();
    private String postCommentUrl = "comments/create";
    private CommentPostBLL(){};
    
    public static CommentPostBLL Instance()
    {
        return instance;
    }

    /**
     * No validation happens here, so an empty comment string is posted as it is.
     */
    public JSONObject returnJsonArrayDefault(Long id, String comment)throws NullOrEmptyException {
    	return returnJsonArray(id,comment);
    }
    //带cid的评论
    public JSONObject returnJsonArrayDefault(Long id, String comment, Long cid)throws NullOrEmptyException{
    	return returnJsonArray(id,comment,cid);
    }
    
    /**
     * A null or empty reply, checked with TextUtils.isEmpty, is rethrown as a new
     * NullOrEmptyException. Every other failure is logged and the method returns null; for
     * example, a null id makes id.toString() throw before any request is sent.
     */
    private JSONObject returnJsonArray(Long id, String comment)throws NullOrEmptyException{   
        //get data from server                       	
        JSONObject jsonobject = null;
        try {
        	 List<NameValuePair> entity = new ArrayList<NameValuePair>();

             entity.add(new BasicNameValuePair("id", id.toString()));
             entity.add(new BasicNameValuePair("comment", comment));
             GetData gdata = new GetData();
             String jsonString = gdata.getData(postCommentUrl,entity);
             if(TextUtils.isEmpty(jsonString)){
             	throw new NullOrEmptyException();
             }
            jsonobject=JSON.parseObject(jsonString);
        	return jsonobject;

        } catch (NullOrEmptyException e){
        	Log.e("online", "NullOrEmptyException" + e.toString());
        	throw new NullOrEmptyException();
        } catch (Exception e) {
        	Log.e("online", "Exception", e);
        }
        return jsonobject;
    }
    
    /**
     * Logs its arguments first, then sends id, comment and cid. A null cid fails in toString just
     * as a null id does, and the method returns null.
     */
    private JSONObject returnJsonArray(Long id, String comment, Long cid)throws NullOrEmptyException{    

       	Log.v("online", "CommentPostBLL id:" + id+"  comment:" +comment+ " cid:"+cid);   
        
    	//get data from server
        JSONObject jsonobject = null;
        try {
        	 List<NameValuePair> entity = new ArrayList<NameValuePair>();

             entity.add(new BasicNameValuePair("id", id.toString()));
             entity.add(new BasicNameValuePair("comment", comment));
             entity.add(new BasicNameValuePair("cid", cid.toString()));
             GetData gdata = new GetData();
             String jsonString = gdata.getData(postCommentUrl,entity);
             if(TextUtils.isEmpty(jsonString)){
             	throw new NullOrEmptyException();
             }
            jsonobject=JSON.parseObject(jsonString);
        	return jsonobject;

        } catch (NullOrEmptyException e){
        	Log.e("online", "NullOrEmptyException" + e.toString());
        	throw new NullOrEmptyException();
        } catch (Exception e) {
        	Log.e("online", "Exception", e);
        }
        return null;
    }
  
}
