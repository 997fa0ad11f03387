/*
 * Reads the server root, the endpoint paths and the name of the authorization header from the
 * hudee.properties classpath resource once, when the class is initialised, and keeps them in
 * static finals for subclasses. Requests are authorised by a header built from the stored user ID
 * and access token. That header can be attached either to one Apache request or to an async
 * client. getRootPath feeds the URL builders inherited from BaseHttp, and checkAsynResponseHandler
 * wraps callers' async handlers so every callback is logged.
 */
package com.wellalin.lezhi.business;

import android.util.Log;

import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHeader;

import weibo4j.http.BASE64Encoder;

public class BaseAPI extends BaseHttp {
	
	//这些是动态读取的
	final static String SERVER_ROOT;
	final static String RETRIEVE_RESOURCE_URL;
	final static String KEY_AUTHORIZE;
	final static String REGISTER_USER_URL;
	final static String UNREGISTER_USER_URL;
	final static String GET_MESSAGE_LIST_URL;
	final static String DELETE_MESSAGE_URL ;
	final static String ADD_FAV_MESSAGE_URL;
	final static String DELETE_FAV_MESSAGE_URL;
	final static String GET_FAV_LIST_URL;
	final static String MARK_AS_READ_URL;
	final static String MARK_AS_UNREAD_URL;
	
	static {
		// A key absent from the file leaves its field null. Rethrowing the IOException as
		// unchecked is what lets every final field count as definitely assigned.
		Properties props = new Properties();
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
	        InputStream ins = loader.getResourceAsStream("hudee.properties");
			props.load(ins);
			SERVER_ROOT = props.getProperty("api_root");
			RETRIEVE_RESOURCE_URL = props.getProperty("retrieve_resource_url");
			KEY_AUTHORIZE = props.getProperty("key_authorize"); 
			REGISTER_USER_URL = props.getProperty("register_user_url"); 
			UNREGISTER_USER_URL = props.getProperty("unregister_user_url"); 
			GET_MESSAGE_LIST_URL = props.getProperty("get_message_list_url");
			DELETE_MESSAGE_URL = props.getProperty("delete_message_url");
			ADD_FAV_MESSAGE_URL = props.getProperty("add_fav_message_url"); 
			DELETE_FAV_MESSAGE_URL = props.getProperty("delete_fav_message_url");
			GET_FAV_LIST_URL = props.getProperty("get_fav_list_url");
			MARK_AS_READ_URL = props.getProperty("mark_as_read_url");
			MARK_AS_UNREAD_URL = props.getProperty("mark_as_unread_url");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	 /**
	  * The header value is the Base64 of the default-charset bytes of a fixed prefix, the user ID,
	  * a fixed middle part and the token. With ID 42 and token abc, the text encoded is
	  * sinaminiblog::42/123456:abc. ID and token are read fresh on every call, so a new login
	  * takes effect on the next request.
	  */
	 protected void addAuthHead(HttpRequest request) {
		 String base = "sinaminiblog::"+UserInfo.getWeiboUserID(LezhiApplication.getContext())+"/123456:" + UserInfo.getAccessToken(LezhiApplication.getContext());
		 request.addHeader(new BasicHeader(KEY_AUTHORIZE,BASE64Encoder.encode(base.getBytes())));
	 }
	
	 /**
	  * Builds the same value as above but sets it on the client itself, so it goes out with every
	  * later request that client sends, not just one.
	  */
	 protected void addAuthHead(AsyncHttpClient client) {
		 String base = "sinaminiblog::"+UserInfo.getWeiboUserID(LezhiApplication.getContext())+"/123456:" + UserInfo.getAccessToken(LezhiApplication.getContext());
		 client.addHeader(KEY_AUTHORIZE,BASE64Encoder.encode(base.getBytes()));
	 }
	 
	@Override
	/**
	 * 子类可以集成该方法
	 */
	protected String getRootPath() {
		return SERVER_ROOT;
	}
	
	/**
	 * With a handler, returns a wrapper that logs each of the four callbacks and then forwards it.
	 * With null, returns a handler that only logs, writing failures at error level with the
	 * throwable. Only the String forms of onSuccess and onFailure are overridden.
	 */
	protected AsyncHttpResponseHandler checkAsynResponseHandler(final AsyncHttpResponseHandler handler) {
		if (handler != null) {
		    return new AsyncHttpResponseHandler() {

				@Override
				public void onStart() {
					Log.d(BaseHttp.TAG,"async http start");
					handler.onStart();
				}

				@Override
				public void onSuccess(String content) {
					Log.d(BaseHttp.TAG,"async http success[" + content + "]");
					handler.onSuccess(content);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					Log.d(BaseHttp.TAG,"async http failure[" + content + "]");
					handler.onFailure(error, content);
				}

				@Override
				public void onFinish() {
					Log.d(BaseHttp.TAG,"async http finish");
					handler.onFinish();
				}	    	
		    };
		} else {
		    return new AsyncHttpResponseHandler() {

				@Override
				public void onStart() {
					Log.d(BaseHttp.TAG,"async http start");
				}

				@Override
				public void onSuccess(String content) {
					Log.d(BaseHttp.TAG,"async http success[" + content + "]");
				}

				@Override
				public void onFailure(Throwable error, String content) {
					Log.d(BaseHttp.TAG,"async http failure[" + content + "]");
					Log.e(BaseHttp.TAG,content,error);
				}

				@Override
				public void onFinish() {
					Log.d(BaseHttp.TAG,"async http finish");
				}	    	
		    };
		}
	}
}
