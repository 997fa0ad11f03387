/*
 * Registers and unregisters the current user with a remote bookmark service by posting form data
 * through the inherited execute and parse helpers. Both calls send the client id, the user id with
 * a fixed prefix, and the stored access token Base64-encoded from UTF-8. Each reports success only
 * when the reply is HTTP 200 and the parsed result says so. A single shared instance is handed out
 * through a holder class.
 */
package com.wellalin.lezhi.business;

import android.util.Log;

import com.wellalin.lezhi.bean.BindResult;
import com.wellalin.lezhi.bean.UnbindResult;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import weibo4j.http.BASE64Encoder;

public class LezhiBookmarkRegisterServices extends BaseAPI {
    private static final String TAG = "LezhiBookmarkRegisterServices";

    /**
     * Private, so instance() is the only way to obtain one.
     */
    private LezhiBookmarkRegisterServices() {

    }

    public static LezhiBookmarkRegisterServices instance() {
        return HudeeAPIGenerator.generateHudeeAPI();
    }

    /**
     * Returns false on a null response, a non-200 status or an I/O failure, so callers cannot tell
     * a refusal from a network error.
     */
    public boolean registerHudeeUser(String userId, String clientId) {
        boolean isBound = false;
        String url = getFullUrl(REGISTER_USER_URL);
        try {
            HttpPost post = new HttpPost(url);
            List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
            nvp.add(new BasicNameValuePair("clientId", clientId) );
            nvp.add(new BasicNameValuePair("userId", "sinaminiblog::" + userId) );
            // The token is read from the application context at call time, not passed in.
            nvp.add(new BasicNameValuePair("accessToken", BASE64Encoder.encode(UserInfo
                    .getAccessToken(LezhiApplication.getContext()).getBytes("UTF-8"))) );
            post.setEntity(new UrlEncodedFormEntity(nvp));
            HttpResponse response = execute(post);
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                BindResult result = new BindResult(parse(response));
                isBound = result.isBind();
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
        return isBound;
    }

    /**
     * Unlike registration, the client id comes from stored user info rather than a parameter.
     */
    public boolean unregisterHudeeUser(String userId) {
        boolean isUnbound = false;
        String url = getFullUrl(UNREGISTER_USER_URL);
        try {
            HttpPost post = new HttpPost(url);
            List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
            nvp.add(new BasicNameValuePair("clientId", UserInfo.getClientID(LezhiApplication
                    .getContext())) );
            nvp.add(new BasicNameValuePair("userId", "sinaminiblog::" + userId) );
            nvp.add(new BasicNameValuePair("accessToken", BASE64Encoder.encode(UserInfo
                    .getAccessToken(LezhiApplication.getContext()).getBytes("UTF-8"))) );
            post.setEntity(new UrlEncodedFormEntity(nvp));
            HttpResponse response = execute(post);
            if (response.getStatusLine().getStatusCode() == 200) {
                UnbindResult result = new UnbindResult(parse(response));
                isUnbound = result.isUnbind();
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
        return isUnbound;
    }

    /**
     * The instance is created when this class is first used, which the JVM does once, so every
     * caller shares it.
     */
    private static class HudeeAPIGenerator {
        private static LezhiBookmarkRegisterServices hudeeAPI = new LezhiBookmarkRegisterServices();

        public static LezhiBookmarkRegisterServices generateHudeeAPI() {
            return hudeeAPI;
        }
    }
}
