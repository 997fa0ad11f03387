/*
 * Reports one completed share to a statistics endpoint with a single blocking GET request, using
 * one pooled Apache HTTP client that the static initializer builds once. postShareStatistic builds
 * the query from the platform id, the configured publisher id, the item's URL, the package-level
 * di value and a caller-supplied user id. Each optional value is URL-encoded as UTF-8 and appended
 * only when non-empty. Every failure is logged and swallowed, and the pool is trimmed after each
 * call.
 */
package com.fenrilin;

import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class ShareStatistic {
    private static final String STATISTIC_URL = "http://api.bshare.cn/share/stats.json";

    /**
     * Shared by all callers; the thread-safe connection manager lets concurrent reports use it at
     * once.
     */
    private static final HttpClient httpClient;

    /**
     * Package-visible and never set here; while it is null or empty, the di parameter is left out
     * of the query.
     */
    static String di;

    static {
        HttpParams httpParams = new BasicHttpParams();
        // Caps the pool at 20 connections in total.
        ConnManagerParams.setMaxTotalConnections(httpParams, 20);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, httpParams);
        // Connecting and waiting for socket data are each limited to 20 seconds, so a stalled
        // endpoint blocks the calling thread for a bounded time.
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
        // A caller gives up after 4 seconds if no pooled connection becomes free.
        httpClient.getParams().setParameter(ClientPNames.CONN_MANAGER_TIMEOUT, new Long(4000));
    }

    public static void postShareStatistic(PlatformType platformType, BSShareItem shareItem, String userID) {
        // A missing platform or item sends nothing; a null userID only drops the ui parameter.
        if (platformType == null || shareItem == null) {
            return;
        }

        try {
            // Example: with no publisher id, item URL "a b", di unset and userID "7", the query
            // becomes site=<id>&url=a+b&ui=7&type=12, since URLEncoder turns the space into '+'.
            String apiUrl = STATISTIC_URL + "?site=" + platformType.getPlatformId();
            if (!TextUtils.isEmpty(Config.configObject().getPublisherUUID())) {
                apiUrl += "&publisherUuid=" + URLEncoder.encode(Config.configObject().getPublisherUUID(), "utf-8");
            }
            if (!TextUtils.isEmpty(shareItem.getUrl())) {
                apiUrl += "&url=" + URLEncoder.encode(shareItem.getUrl(), "utf-8");
            }
            if (!TextUtils.isEmpty(di)) {
                apiUrl += "&di=" + URLEncoder.encode(di, "utf-8");
            }
            if (!TextUtils.isEmpty(userID)) {
                apiUrl += "&ui=" + URLEncoder.encode(userID, "utf-8");
            }
            apiUrl += "&type=12";
            HttpGet request = new HttpGet(apiUrl);
            Log.e("bShare", apiUrl);
            HttpResponse response = httpClient.execute(request);
            Log.e("bShare", String.valueOf(response.getStatusLine()));
            // Closing the entity content releases the pooled connection so that later reports can
            // reuse it.
            response.getEntity().getContent().close();
        } catch (UnsupportedEncodingException e) {
            Log.e("bShare", "UnsupportedEncodingException", e);
        } catch (ClientProtocolException e) {
            Log.e("bShare", "ClientProtocolException", e);
        } catch (IOException e) {
            Log.e("bShare", "IOException", e);
        } catch (Exception e) {
            Log.e("bShare", "Unknown Exception", e);
        } finally {
            // Runs on success and on failure: expired connections close, and the zero idle time
            // closes every idle one, so no keep-alive connection is left open between reports.
            httpClient.getConnectionManager().closeExpiredConnections();
            httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
        }
    }
}
