/*
 * Connects the Kaixin platform to the shared BasePlatform flow: OAuth-style authorization, a
 * profile lookup and posting a text record with an optional image. Keys from Config override the
 * built-in defaults. Every method that calls the service first copies them into the static
 * CONSUMER_KEY and CONSUMER_SECRET fields of the connect library's singleton, because that state
 * is shared across instances. The expected order is getUrl for a request token and authorization
 * link, retrieveTokenInfo with the callback's verifier, retrieveUserInfo, then share. Tokens and
 * the user's id and name are kept in shared preferences.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.ShareStatistic;
import com.fenrilin.api.kaixin.connect.KaixinError;
import com.fenrilin.api.kaixin.connect.Util;
import com.fenrilin.component.AuthorizeDialog;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Kaixin extends BasePlatform {
    private static final long serialVersionUID = 990363330192664981L;

    /**
     * Used only when Config supplies no non-empty Kaixin key or secret.
     */
    private static final String DEFAULT_APPKEY = "YOUR_KAIXIN_APP_KEY";
    private static final String DEFAULT_APPSECRET = "YOUR_KAIXIN_APP_SECRET";

    /**
     * Path of the record-posting call, passed to the connect library's uploadContent.
     */
    private static final String RESTAPI_INTERFACE_POSTRECORD = "/records/add.json";

    /**
     * share marks it successful with the raw reply for every error-free reply, even one whose
     * record id is not positive; listeners receive separate ShareResult objects.
     */
    private ShareResult sr = new ShareResult(false, null);

    public Kaixin(Context context) {
        super(context);

        appKey = DEFAULT_APPKEY;
        appSecret = DEFAULT_APPSECRET;

        // Non-empty Config values replace the defaults; null or empty values keep them.
        if (!TextUtils.isEmpty(Config.configObject().getKaixinAppkey())) {
            appKey = Config.configObject().getKaixinAppkey();
        }
        if (!TextUtils.isEmpty(Config.configObject().getKaixinAppSecret())) {
            appSecret = Config.configObject().getKaixinAppSecret();
        }

        // Stored tokens load at construction, so validation can pass before
        // setAccessTokenAndSecret(Context) is ever called.
        accessToken = Config.configObject().getKaixinAccessToken();
        accessTokenSecret = Config.configObject().getKaixinAccessSecret();
    }

    @Override
    public void setupAppkeyAndSecret(String key, String secret) {
        // Changes only these fields; the library's static fields take the new values the next time
        // a service method copies them.
        appKey = key;
        appSecret = secret;
    }

    /**
     * Handle to the library singleton, fetched again by each method before use.
     */
    private com.fenrilin.api.kaixin.connect.Kaixin kaixin;

    @Override
    public void share() {
        // The start event fires before the null check, so listeners get a start even when the item
        // is missing.
        BShareMessageDispatcher.onShareStart(PlatformType.KAIXIN, shareItem);

        if (shareItem == null) {
            Log.e("bshare", "invalid params");
            BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(false, null));
            return;
        }

        try {
            String content = shareItem.getContent();
            // With click tracking on, the posted link is the platform-specific tracking URL
            // instead of the raw item URL.
            String shareUrl = Config.configObject().isShouldTrackBackClick() ? shareItem.getTrackUrl(
                    PlatformType.KAIXIN.getPlatformId()) : shareItem.getUrl();
            // Empty content becomes title, space, link, e.g. "News" and "T" give "News T".
            // Otherwise, with tracking on, each occurrence of the raw URL in the content is
            // swapped for the tracking link, e.g. "see U" becomes "see T".
            if (TextUtils.isEmpty(content)) {
                content = shareItem.getTitle() + " " + shareUrl;
            } else if (Config.configObject().isShouldTrackBackClick()
                    && !TextUtils.isEmpty(shareItem.getUrl())) {
                content = content.replace(shareItem.getUrl(), shareUrl);
            }
            kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();
            // The singleton reads these static fields when it signs requests, so they are set
            // before any call.
            com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
            com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
            kaixin.setAccessToken(accessToken);
            kaixin.setAccessTokenSecret(accessTokenSecret);

            Bundle params = new Bundle();
            params.putString("content", content);

            Map<String, Object> photos = new HashMap<String, Object>();
            // Image bytes go under the "filename" key; without an image the map stays empty.
            if (shareItem.getImg() != null) {
                photos.put("filename", new ByteArrayInputStream(shareItem.getImg()));
            }
            String retJSON = kaixin.uploadContent(getContext(), RESTAPI_INTERFACE_POSTRECORD, params, photos);

            // A null reply counts as a failure with no payload.
            if (retJSON == null) {
                BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(false, null));
            } else {
                // A reply the library parses as an error is reported as a failure carrying that
                // KaixinError.
                KaixinError kError = Util.parseRequestError(retJSON);
                if (kError != null) {
                    BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(false,
                            kError));
                } else {
                    // Only a positive record id counts as success and triggers the statistics
                    // report; a zero or missing id is a failure carrying the raw JSON. If the
                    // reply is not valid JSON, the exception goes to the catch below.
                    long rid = getRecordID(retJSON);
                    sr.setSuccess(true);
                    sr.setResult(retJSON);

                    if (rid > 0) {
                        BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(true,
                                retJSON));
                        if (Config.configObject().isNeedStatistics()) {
                            // The statistics user id is the in-memory one if set, otherwise the
                            // stored one, and may be null.
                            ShareStatistic.postShareStatistic(PlatformType.KAIXIN, shareItem, getUserID(getContext()));
                        }
                    } else {
                        BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN,
                                new ShareResult(false, retJSON));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including unparsable JSON, is reported as a failure with a null
            // payload.
            Log.e("bshare", "exception", e);
            BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(false, null));
        }
    }

    @Override
    public boolean validation(boolean isNotifyError) {
        // Both the token and its secret are required. If either is missing, the method either
        // opens the authorization dialog after pushing the keys into the library or dispatches a
        // verify error, and it returns false in both cases.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessTokenSecret)) {
            if (isNotifyError) {
                com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
                com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
                dialog = new AuthorizeDialog(getContext(), this);
                dialog.show();
            } else {
                BShareMessageDispatcher.onVerifyError(PlatformType.KAIXIN);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public TokenInfo retrieveTokenInfo(Context context, Uri uri) {
        try {
            com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
            com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
            kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();
            // Exchanges the request token and secret held in the singleton by getUrl, together
            // with the oauth_verifier from the callback Uri, so getUrl must have run first.
            if (kaixin.getAccessToken(context, kaixin.getRequestToken(), kaixin.getRequestTokenSecret(),
                    uri.getQueryParameter("oauth_verifier"))) {
                // On success the tokens are persisted, a TokenInfo with no expiry is saved,
                // listeners are notified, and that TokenInfo is returned.
                setAccessTokenAndSecret(kaixin.getAccessToken(), kaixin.getAccessTokenSecret(), null);
                TokenInfo tokenInfo = new TokenInfo(appKey, kaixin.getAccessToken(),
                        kaixin.getAccessTokenSecret(), null, PlatformType.KAIXIN);
                BSTokenInfo.getInstance(context).saveTokenInfo(context, tokenInfo);
                BShareMessageDispatcher.onVerifySuccess(PlatformType.KAIXIN,tokenInfo);
                return tokenInfo;
            }
        } catch (IOException e) {
            Log.e("bshare", "access token", e);
        }

        // Reached when the exchange returns false or throws IOException.
        BShareMessageDispatcher.onVerifyError(PlatformType.KAIXIN);
        return null;
    }

    @Override
    public UserInfo retrieveUserInfo(Context context, TokenInfo tokenInfo) {
        UserInfo userInfo = null;
        try {
            com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
            com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
            kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();
            // If the request or parsing fails before the UserInfo is created, null is returned. If
            // name or uid is missing, the exception is only logged and the partly filled UserInfo
            // is still returned.
            String json = kaixin.request(context, "/users/me.json", null, "GET");
            JSONObject jsonUser = new JSONObject(json);
            userInfo = new UserInfo();
            userInfo.setNickname(jsonUser.getString("name"));
            userInfo.setPlatform(PlatformType.KAIXIN);
            userInfo.setUserId(jsonUser.getString("uid"));

            BSUserInfo.getInstance(context).saveUserInfo(context, userInfo);
            // Replaces the stored token record with a copy that also carries the user id.
            BSTokenInfo.getInstance(context).updateTokenInfo(
                    context,
                    tokenInfo,
                    new TokenInfo(tokenInfo.getAppKey(), tokenInfo.getToken(), tokenInfo.getTokenSecret(),
                            tokenInfo.getExpiredTime(), userInfo.getUserID(), PlatformType.KAIXIN));
            SharedPreferences sp = BSUtils.getSharedPreference(context);
            // These keys are the ones getUserName and getUserID read back.
            sp.edit().putString("kaixin_user_id", userInfo.getUserID())
                    .putString("kaixin_user_name", userInfo.getNickname()).commit();
        } catch (JSONException e) {
            Log.e("bshare", "json exception", e);
        } catch (Exception e) {
            Log.e("bshare", "exception", e);
        }

        return userInfo;
    }

    @Override
    public void setShareItem(BSShareItem shareItem) {
        this.shareItem = shareItem;
    }

    // Reads the record id of a posted record; 0 when absent.
    private long getRecordID(String json) throws JSONException {
        JSONObject jsonObj = new JSONObject(json);
        // A non-numeric rid also yields 0; a reply that is not a JSON object throws to the caller.
        return jsonObj.optInt("rid");
    }

    @Override
    public String getUrl() {
        com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
        com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
        kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();

        // Scopes requested together with the request token.
        String[] permissions = new String[] { "basic", "create_records", "user_records", "user_rgroup",
                "create_repaste", "user_repaste", "friends_repaste", "create_album", "user_photo",
                "upload_photo", "send_message", "user_messagebox" };

        try {
            // On success, the authorization link is built from the new request token; the verifier
            // returned to the callback is later read by retrieveTokenInfo.
            if (kaixin.getRequestToken(getContext(), "http://localhost/share", permissions)) {
                Uri uri = Uri.parse("http://api.kaixin001.com/oauth/authorize?oauth_token="
                        + kaixin.getRequestToken() + "&oauth_client=1");
                return uri.toString();
            } else {
                // A failed request token is an authorization failure, not a share result.
                BShareMessageDispatcher.onVerifyError(PlatformType.KAIXIN);
                return null;
            }
        } catch (IOException e) {
            Log.e("bshare", "IOException", e);
            // An I/O failure is also a verify error, and the method then falls through to return
            // null.
            BShareMessageDispatcher.onVerifyError(PlatformType.KAIXIN);
        }

        return null;
    }

    @Override
    public PlatformType getPlatformType() {
        return PlatformType.KAIXIN;
    }

    @Override
    public void setAccessTokenAndSecret(Context context) {
        SharedPreferences sp = BSUtils.getSharedPreference(context);
        // Missing keys give null, which validation treats as not authorized.
        accessToken = sp.getString("kaixin_access_token", null);
        accessTokenSecret = sp.getString("kaixin_access_token_secret", null);
    }

    @Override
    public void setAccessTokenAndSecret(String token, String tokenSecret, String expiredTime) {
        this.accessToken = token;
        this.accessTokenSecret = tokenSecret;

        // The fields are always overwritten, even with empty values, but preferences are written
        // only when both are non-empty, so clearing never erases the stored pair. expiredTime is
        // ignored.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenSecret)) {
            SharedPreferences sp = BSUtils.getSharedPreference(getContext());
            sp.edit().putString("kaixin_access_token", token).putString("kaixin_access_token_secret", tokenSecret)
                    .commit();
        }
    }

    @Override
    public String getUserName(Context context) {
        SharedPreferences sp = BSUtils.getSharedPreference(context);
        return sp.getString("kaixin_user_name", null);
    }

    private String getUserID(Context context) {
        // The inherited in-memory userID wins over the stored one; the result is null when neither
        // is set.
        if (!TextUtils.isEmpty(userID)) {
            return userID;
        }
        SharedPreferences sp = BSUtils.getSharedPreference(context);
        return sp.getString("kaixin_user_id", null);
    }
}
