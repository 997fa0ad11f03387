/*
 * Logs a user in through weibo4j OAuth and then with the app's own server, and stores the results.
 * A login can start from a username and password (TryLogIn). It can also start from an
 * authorization code (tryLoginLezhi(String)), which the user obtains by opening the URL returned
 * by tryOauthLogin. All paths end in tryLoginLezhi(AccessToken). That method sets the token on the
 * shared Weibo instance, loads the user, and posts the token, uid and an encoded username to
 * LOGIN_URL. Only after a numeric user id comes back does it write the token, uid, id and expiry
 * into the application object, UserInfo and BShare.
 */
package com.wellalin.lezhi.business;

import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.BShare;
import com.fenrilin.core.PlatformType;
import com.wellalin.lezhi.exception.LezhiUnAuthorizedException;
import com.wellalin.lezhi.exception.NetworkException;
import com.wellalin.lezhi.exception.UnAuthorizedException;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.Base64;
import com.wellalin.lezhi.utils.GetData;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import weibo4j.Oauth;
import weibo4j.Users;
import weibo4j.Weibo;
import weibo4j.http.AccessToken;
import weibo4j.model.User;
import weibo4j.model.WeiboException;

/**
 * @Description：此类用于 登录 业务逻辑代码片段
*/
public final class LoginBLL {
	private static LoginBLL instance = new LoginBLL();

	/**
	 * The application context is read once in the constructor, and the singleton is built at class
	 * load, so LezhiApplication's context must already exist when this class is first used.
	 */
	private LezhiApplication application = null;
	private Weibo weibo = null;

	private LoginBLL() {
		application = (LezhiApplication) LezhiApplication.getContext();
		weibo = new Weibo();
	}

	public static LoginBLL Instance() {
		return instance;
	}

	/*
	 * 验证用户登录，失败时抛出异常
	 */
	public void TryLogIn(String username, String password) throws Exception {
		if(username == null || password == null) {
			throw new UnAuthorizedException();
		}
		
		Oauth oauth = new Oauth();
		AccessToken accessTokenObject = oauth.authorize(username, password);
		// The username and password are stored only after authorize returns; if authorize throws,
		// nothing is saved.
		UserInfo.saveUserName(application, username);
		UserInfo.savePassword(application, password);
		tryLoginLezhi(accessTokenObject);
	}

	/**
	 * Returns the authorization URL for the code flow, or null if weibo4j throws while building
	 * it.
	 */
	public String tryOauthLogin() {
		Oauth oauth = new Oauth();
		String urlStr = null;
		try {
			urlStr = oauth.authorize("code");
		} catch (WeiboException e) {
			Log.e("LoginBLL", "WeiboException", e);
		}
		return urlStr;
	}
	
	public void tryLoginLezhi(AccessToken accessTokenObject) throws LezhiUnAuthorizedException, WeiboException, UnAuthorizedException, NetworkException {
		// Both the token and the uid must be present before any network call; if either is empty,
		// the login stops with LezhiUnAuthorizedException.
		if(TextUtils.isEmpty(accessTokenObject.getAccessToken())) {
			throw new LezhiUnAuthorizedException();
		}
		if(TextUtils.isEmpty(accessTokenObject.getUid())) {
			throw new LezhiUnAuthorizedException();
		}
		// The token is stored on the shared Weibo instance before the user lookup that follows.
		weibo.setToken(accessTokenObject.getAccessToken());
		Users users = new Users();
		User u =  users.showUserById(accessTokenObject.getUid());
		UserInfo.saveWeiboUserName(application, u.getScreenName());
		List<NameValuePair> entity = new ArrayList<NameValuePair>();
		entity.add(new BasicNameValuePair("accessToken", accessTokenObject.getAccessToken()));
		entity.add(new BasicNameValuePair("uid", accessTokenObject.getUid()));
		// The stamp is the saved username encoded by encodeBase64. It is empty when no username
		// has been saved, which can happen when only the code flow has run.
		entity.add(new BasicNameValuePair("stamp", encodeBase64(UserInfo.getUserName(application))));
		GetData getData = new GetData();
		String jianghuUserIdTemp = getData.getLoginData(LOGIN_URL, entity);
		Long jianghuUserId = null;
		// The server reply must be a decimal user id. An empty or non-numeric reply aborts here,
		// before the token, uid and id are stored.
		if(jianghuUserIdTemp == null || jianghuUserIdTemp.length() <=0) {
			throw new LezhiUnAuthorizedException("lezhiUserId is empty!");
		} else {
			try {
				jianghuUserId = Long.parseLong(jianghuUserIdTemp);
			} catch (Exception e) {
				throw new LezhiUnAuthorizedException(e);
			}
		}
		Log.d("online", "LoginBLL read from net jianghuUserId: " + jianghuUserId);
		application.setAccessToken(accessTokenObject.getAccessToken());
		application.setWeiboUID(accessTokenObject.getUid());
		application.setLezhiUserId(jianghuUserId);
		UserInfo.saveWeiboUserID(application, accessTokenObject.getUid());
		UserInfo.saveWeiboUserName(application, u.getName());
		UserInfo.saveAccessToken(application, accessTokenObject.getAccessToken());
		// The value from getExpireIn is multiplied by 1000 and added to the current time in
		// milliseconds. For example, "7200" with a clock of 1,000,000 gives 8,200,000. A
		// non-numeric value throws NumberFormatException after the earlier fields have already
		// been saved.
		long expiredTime = Long.parseLong(accessTokenObject.getExpireIn())
				* 1000 + System.currentTimeMillis();
		UserInfo.saveExpiredTime(application, expiredTime);
		UserInfo.saveLezhiUserId(application, jianghuUserId);
		// The same token and expiry time are registered with BShare, with an empty second
		// credential.
		BShare.instance(LezhiApplication.getContext()).addCredential(
				LezhiApplication.getContext(), PlatformType.SINAMINIBLOG,
				accessTokenObject.getAccessToken(), "", String.valueOf(expiredTime));
		Log.d("online", "LoginBLL TryLogIn jianghuUserId:"+jianghuUserId);
		
	}
	
	/**
	 * Exchanges the authorization code for an access token, then runs the shared login above.
	 */
	public void tryLoginLezhi(String code) throws WeiboException, LezhiUnAuthorizedException, UnAuthorizedException, NetworkException {
		Oauth oauth = new Oauth();
		AccessToken accessToken = oauth.getAccessTokenByCode(code);
		tryLoginLezhi(accessToken);
	}
	/**
	 * Returns "" for null or empty input. If encoding throws, the text is returned unchanged.
	 */
	private String encodeBase64(String text) {
		if(TextUtils.isEmpty(text)) {
			text = "";
		} else {
			try {
				text = new String(Base64.encode(text.getBytes(), 0));
			} catch (Exception e) {
			}
		}
		
		return text;
	}
	private static final String LOGIN_URL = "user/login2";
}
