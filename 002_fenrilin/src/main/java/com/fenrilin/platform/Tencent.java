/*
 * Shares a BSShareItem to the Tencent microblog service using a token, token secret and verifier
 * exchange, and reports progress through BShareMessageDispatcher. Authorization needs a fixed
 * order. getUrl gets a temporary token and keeps its secret in the static SECRETS map.
 * retrieveTokenInfo then trades the callback's token and verifier for an access pair and persists
 * it. retrieveUserInfo fetches the nickname and openid. share builds a fresh OAuth from the stored
 * pair and posts either text only or text with an image through T_API.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.ShareStatistic;
import com.fenrilin.api.tencent.beans.OAuth;
import com.fenrilin.api.tencent.connect.api.T_API;
import com.fenrilin.api.tencent.connect.utils.Configuration;
import com.fenrilin.api.tencent.connect.utils.OAuthClient;
import com.fenrilin.api.tencent.connect.utils.Utils;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BSTokenInfo;
import com.fenrilin.core.BSUserInfo;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;
import com.fenrilin.utils.BSUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Tencent extends BasePlatform {
	private static final long serialVersionUID = 416547339849866015L;
	private static final String DEFAULT_APPKEY = "YOUR_TENCENT_APP_KEY";
	private static final String DEFAULT_APPSECRET = "YOUR_TENCENT_APP_SECRET";
	private OAuth oauth;
	private OAuthClient oauthClient;
	/**
	 * Static, so a request-token secret saved by one instance can be found by another instance
	 * that handles the callback. Entries are keyed by request token and removed when exchanged, or
	 * in getUrl's failure path.
	 */
	private static final Map<String, String> SECRETS = new HashMap<String, String>();

	public Tencent(Context ctx) {
		super(ctx);
		appKey = Tencent.DEFAULT_APPKEY;
		appSecret = Tencent.DEFAULT_APPSECRET;

		// Non-empty Config values override the defaults; empty or null ones leave the defaults in
		// place.
		if (!TextUtils.isEmpty(Config.configObject().getTencentAppkey())) {
			appKey = Config.configObject().getTencentAppkey();
		}
		if (!TextUtils.isEmpty(Config.configObject().getTencentAppSecret())) {
			appSecret = Config.configObject().getTencentAppSecret();
		}
		accessToken = Config.configObject().getTencentAccessToken();
		accessTokenSecret = Config.configObject().getTencentAccessSecret();

		// If either Config value is empty, both are re-read from preferences with empty-string
		// defaults, so a half-filled Config pair is discarded.
		if (TextUtils.isEmpty(accessToken)
				|| TextUtils.isEmpty(accessTokenSecret)) {
			SharedPreferences sp = BSUtils.getSharedPreference(ctx);
			accessToken = sp.getString("qqmb_access_token", "");
			accessTokenSecret = sp.getString("qqmb_access_token_secret", "");
		}
		
		// Computed once into the static Configuration.wifiIp, which both posting methods send
		// along with each post.
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		Configuration.wifiIp = Utils.intToIp(ipAddress);
	}

	@Override
	public void setupAppkeyAndSecret(String appkey, String appkeySecret) {
		appKey = appkey;
		appSecret = appkeySecret;
	}

	@Override
	public void setAccessTokenAndSecret(String accessToken,
			String accessTokenSecret, String expiredTime) {
		super.setAccessTokenAndSecret(accessToken, accessTokenSecret,
				expiredTime);

		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;

		// Only a complete pair is persisted, so passing empty values clears the fields but leaves
		// the stored pair intact.
		if ((!TextUtils.isEmpty(accessToken))
				&& (!TextUtils.isEmpty(accessTokenSecret))) {
			SharedPreferences sp = BSUtils.getSharedPreference(getContext());
			sp.edit().putString("qqmb_access_token", accessToken).commit();
			sp.edit().putString("qqmb_access_token_secret", accessTokenSecret)
					.commit();
		}
	}

	@Override
	public void setAccessTokenAndSecret(Context ctx) {
		SharedPreferences sp = BSUtils.getSharedPreference(ctx);
		// Uses null defaults, unlike the constructor; validation treats null and empty the same.
		accessToken = sp.getString("qqmb_access_token", null);
		accessTokenSecret = sp.getString("qqmb_access_token_secret", null);
	}
	
	/**
	 * One ShareResult is reused by every share call, so listeners receive the same object with its
	 * success flag and result overwritten.
	 */
	private ShareResult sr = new ShareResult(false, null);
	@Override
	public void share() {
		BShareMessageDispatcher.onShareStart(PlatformType.QQMB, shareItem);
		// Rebuilt on every share so a pair set after construction is used. It is created before
		// the null check on shareItem.
		oauth = new OAuth(this.appKey, this.appSecret, "http://localhost/share");
		oauth.setOauth_token(this.accessToken);
		oauth.setOauth_token_secret(this.accessTokenSecret);

		if (shareItem == null) {
			Log.e("bshare", "invalid params");
			BShareMessageDispatcher.onShareComplete(PlatformType.QQMB,
					new ShareResult(false, null));
			return;
		}

		try {
			String status = null;
			if (shareItem.getImg() == null) {
				status = updateStatus(shareItem);
			} else {
				status = uploadStatus(shareItem);
			}
			JSONObject result = new JSONObject(status);
			// Success needs an errcode field equal to 0; a missing errcode counts as failure, and
			// a non-JSON reply throws into the catch block.
			if (result.has("errcode") && result.getInt("errcode") == 0) {
				sr.setSuccess(true);
			} else {
				sr.setSuccess(false);
			}
			sr.setResult(status);

			BShareMessageDispatcher.onShareComplete(getPlatformType(), sr);
			// Statistics go out only after a successful post and when enabled, using the field
			// user ID or the stored one.
			if (sr.isSuccess() && Config.configObject().isNeedStatistics()) {
				ShareStatistic.postShareStatistic(PlatformType.QQMB,
						shareItem, getUserID(getContext()));
			}
		} catch (Exception e) {
			Log.e("bshare", "exception", e);
			BShareMessageDispatcher.onShareComplete(getPlatformType(),
					new ShareResult(false, null));
		}
	}

	private String updateStatus(final BSShareItem item) throws Exception {
		T_API tapi = new T_API(getContext());
		String content = item.getContent();
		// The tracking URL is used only when click tracking is enabled; otherwise this equals the
		// item URL.
		String shareUrl = Config.configObject().isShouldTrackBackClick() ? shareItem
				.getTrackUrl(PlatformType.QQMB.getPlatformId()) : shareItem
				.getUrl();
		
		// With no content, the text becomes title, space, URL; for example title T and URL U give
		// "T U". Otherwise each occurrence of the plain URL is swapped for shareUrl.
		if(TextUtils.isEmpty(content)){
			content = shareItem.getTitle()+" "+shareUrl;
		}else if (!TextUtils.isEmpty(shareItem.getUrl())) {
			content = content.replace(shareItem.getUrl(), shareUrl);
		}
		return tapi.add(oauth, "json", content,Configuration.wifiIp, "", "");
	}

	private String uploadStatus(final BSShareItem item) throws Exception {
		T_API tapi = new T_API(getContext());
		String content = item.getContent();
		String shareUrl = Config.configObject().isShouldTrackBackClick() ? shareItem
				.getTrackUrl(PlatformType.QQMB.getPlatformId()) : shareItem
				.getUrl();

		if(TextUtils.isEmpty(content)){
			content = shareItem.getTitle()+" "+shareUrl;
		}else if (Config.configObject().isShouldTrackBackClick()
				&& !TextUtils.isEmpty(shareItem.getUrl())) {
			content = content.replace(shareItem.getUrl(), shareUrl);
		}

		return tapi.add_pic(oauth, "json", content,Configuration.wifiIp,item.getImg());
	}

	@Override
	public boolean validation(boolean showDialog) {
		// Returns false when either half is missing. It then either shows the authorization
		// dialog, kept in the dialog field, or reports a verify error.
		if (TextUtils.isEmpty(this.accessToken)
				|| TextUtils.isEmpty(this.accessTokenSecret)) {
			if (showDialog) {
				dialog = Config
						.configObject()
						.getDialogBuilder()
						.buildAuthorizationDialog(getContext(), this, true);
				dialog.show();
			} else {
				BShareMessageDispatcher.onVerifyError(getPlatformType());
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	public TokenInfo retrieveTokenInfo(Context ctx, Uri uri) {
		try {
			// The query is stripped before logging so the token and verifier are not written to
			// the log.
			Log.d("bshare", "uri=" + uri.buildUpon().clearQuery().build().toString());
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			String oauthToken = uri.getQueryParameter("oauth_token");
			// Also guarantees oauth is non-null, since this instance may not be the one that ran
			// getUrl.
			OAuthClient oauthClient = createOauthClient();
			oauth.setOauth_token(oauthToken);
			// Removing the secret means each request token can be exchanged only once; an unknown
			// token gets a null secret.
			oauth.setOauth_token_secret(Tencent.SECRETS.remove(oauthToken));
			oauth.setOauth_verifier(oauthVerifier);
			oauth = oauthClient.accessToken(oauth);
		} catch (Exception e) {
			Log.e("bshare", "qqmb", e);
			BShareMessageDispatcher.onVerifyError(PlatformType.QQMB);
			return null;
		}

		// Status 2 from the exchange is treated as failure, and nothing is stored in that case.
		if (oauth.getStatus() == 2) {
			Log.e("bshare", oauth.getMsg());
			Log.e("bshare", "get access token failed");
			BShareMessageDispatcher.onVerifyError(PlatformType.QQMB);
			return null;
		}
		// Saved with a null expiry; the following call also stores the pair in preferences and
		// updates the fields.
		TokenInfo tokenInfo = new TokenInfo(this.appKey, oauth.getOauth_token(),
				oauth.getOauth_token_secret(), null, getPlatformType());
		BSTokenInfo.getInstance(ctx).saveTokenInfo(ctx, tokenInfo);
		setAccessTokenAndSecret(oauth.getOauth_token(),
				oauth.getOauth_token_secret(), null);
		return tokenInfo;
	}

	@Override
	public UserInfo retrieveUserInfo(Context ctx, TokenInfo tokenInfo) {
		// Uses the instance's token fields rather than tokenInfo; the argument only identifies the
		// stored record to update with the user id.
		oauth = new OAuth(this.appKey, this.appSecret, "http://localhost/share");
		oauth.setOauth_token(this.accessToken);
		oauth.setOauth_token_secret(this.accessTokenSecret);
		T_API tapi = new T_API(ctx);
		try {
			String userJson = tapi.getUser(oauth, "json");
			JSONObject json = new JSONObject(userJson);
			// A non-zero errcode returns null without saving; any exception is logged and also
			// yields null.
			if (json.getInt("errcode") != 0) {
				return null;
			}
			JSONObject ujson = json.getJSONObject("data");
			UserInfo userInfo = new UserInfo();
			userInfo.setNickname(ujson.getString("nick"));
			userInfo.setPlatform(getPlatformType());
			userInfo.setUserId(ujson.getString("openid"));
			BSUserInfo.getInstance(ctx).saveUserInfo(ctx, userInfo);
			// update tokeninfo with user id
			BSTokenInfo.getInstance(ctx).updateTokenInfo(
					ctx,
					tokenInfo,
					new TokenInfo(tokenInfo.getAppKey(), tokenInfo.getToken(),
							tokenInfo.getTokenSecret(), null, userInfo
									.getUserID(), getPlatformType()));

			SharedPreferences sp = BSUtils.getSharedPreference(ctx);
			sp.edit().putString("qqmb_user_id", userInfo.getUserID())
					.putString("qqmb_user_name", userInfo.getNickname())
					.commit();
			return userInfo;
		} catch (Exception e) {
			Log.e("Tencent", "Exception", e);
		}

		return null;
	}

	@Override
	public void setShareItem(BSShareItem shareItem) {
		this.shareItem = shareItem;

	}

	/**
	 * Lazily creates oauth and the client and reuses both, so getUrl may pass an OAuth still
	 * holding a token from an earlier share.
	 */
	private OAuthClient createOauthClient() {
		if (oauth == null)
			oauth = new OAuth(this.appKey, this.appSecret,
					"http://localhost/share");

		if (oauthClient == null)
			oauthClient = new OAuthClient(getContext());
		return oauthClient;
	}

	@Override
	public String getUrl() {
		try {
			OAuthClient oauthClient = createOauthClient();
			oauth = oauthClient.requestToken(oauth);
			// Status 1 from the token request is reported as a verify error.
			if (oauth.getStatus() == 1) {
				BShareMessageDispatcher.onVerifyError(getPlatformType());
				return null;
			}

			String oauth_token = oauth.getOauth_token();
			Tencent.SECRETS.put(oauth_token, oauth.getOauth_token_secret());

			return "http://open.t.qq.com/cgi-bin/authorize?oauth_token="
					+ oauth_token;
		} catch (Exception e) {
			// If requestToken threw, oauth still holds the previous object, so this removes
			// whatever entry its token maps to.
			Tencent.SECRETS.remove(oauth.getOauth_token());
			BShareMessageDispatcher.onVerifyError(getPlatformType());
		}
		return null;
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.QQMB;
	}

	@Override
	public String getUserName(Context ctx) {
		SharedPreferences sp = BSUtils.getSharedPreference(ctx);
		// Null until retrieveUserInfo has stored a name.
		return sp.getString("qqmb_user_name", null);
	}

	private String getUserID(Context ctx) {
		// Prefers the inherited userID field and falls back to the id saved by retrieveUserInfo.
		if (!TextUtils.isEmpty(userID)) {
			return userID;
		}
		SharedPreferences sp = BSUtils.getSharedPreference(ctx);
		return sp.getString("qqmb_user_id", null);
	}
}
