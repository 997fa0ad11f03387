/*
 * Talks to the bookmark service's message endpoints. It fetches the message list since a given
 * time, fetches and caches message resources, and posts read, unread and delete actions. Blocking
 * calls go through execute, which asks for gzip and retries, and their bodies are unzipped and
 * parsed as JSON; the asynchronous calls use the shared async client. Every request carries an
 * authorize header built from the stored user id and access token. Fetched resources are written
 * to the local resource store, and deleting a message also removes it locally.
 */
package com.wellalin.lezhi.business;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.bean.Message;
import com.wellalin.lezhi.bean.Resource;
import com.wellalin.lezhi.db.MessageDao;
import com.wellalin.lezhi.db.ResourceDao;
import com.wellalin.lezhi.http.Http;
import com.wellalin.lezhi.http.ResourceChannel;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.NetUtils;
import com.wellalin.lezhi.utils.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;

import weibo4j.http.BASE64Encoder;
import weibo4j.util.URLEncodeUtils;

public class LezhiBookmarkServices {
    public static final String GET_MESSAGE_LIST_URL = "pushList.action";

    private static final String TAG = "LezhiBookmarkServices";

    /**
     * Shared by all callers and used to load article resources for newly fetched messages.
     */
    private static final ResourceChannel channel = new ResourceChannel();

    private LezhiBookmarkServices() {

    }

    public static LezhiBookmarkServices getInstance() {
        return LezhiBookmarkGenerator.instance;
    }

    protected String getFullUrl(String relativeUrl) {
        StringBuilder sb = new StringBuilder("http://api.bookmark.example/bookmark/");
        return sb.append(relativeUrl).toString();
    }

    /**
     * ClientProtocolException and IOException are retried until the third attempt and then
     * rethrown; any other exception is wrapped in a RuntimeException at once. Example: a timeout
     * on attempt 1 followed by success on attempt 2 returns the second response.
     */
    protected HttpResponse execute(HttpUriRequest request) throws ClientProtocolException,
            IOException {
        // Added once before the loop so retries reuse the same request; the body parsers below
        // expect gzip.
        request.addHeader("Accept-Encoding", "gzip");
        HttpResponse response = null;
        int time = 0;
        // Up to three attempts before the error is passed on
        while (true) {
            time++;
            try {
                response = Http.execute(request);
                break;
            } catch (ClientProtocolException e) {
                if (time >= 3) {
                    Log.e(TAG, "Exception", e);
                    throw e;
                }
            } catch (IOException e) {
                if (time >= 3) {
                    Log.e(TAG, "Exception", e);
                    throw e;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                throw new RuntimeException(e);
            }
        }
        return response;
    }

    /**
     * Reads stored messages only, with no network call.
     */
    public List<Message> getMessageList(int index, int count) {
        return MessageDao.instance().getMessages(index, count);
    }

    /**
     * Offline, a non-200 status and every caught error each give an empty list rather than null.
     */
    public List<Message> getMessageList(Date lastTime) {
        List<Message> result = null;

        if (!NetUtils.isOnline(LezhiApplication.getContext())) {
            result = new ArrayList<Message>(0);
            return result;
        }

        // A null time becomes the epoch, so the server is asked for everything since then.
        if (lastTime == null) {
            lastTime = new Date(0);
        }

        String url = getFullUrl(GET_MESSAGE_LIST_URL);
        StringBuilder sb = new StringBuilder(url);
        sb.append("?userId=")
                .append(URLEncodeUtils.encodeURL("sinaminiblog::"
                        + UserInfo.getWeiboUserID(LezhiApplication.getContext()))).append("&lastTime=")
                .append(URLEncodeUtils.encodeURL(StringUtils.convertDate2String(lastTime)));
        HttpGet request;
        try {
            request = new HttpGet(sb.toString());
            addAuthHead(request);
            HttpResponse response = execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                result = Message.parseMessageList(parseArray(response));
                // Resource prefetching starts only with a connection, which is judged separately
                // from the online check above.
                if (NetUtils.isConnect(LezhiApplication.getContext())) {
                    channel.startLoadArticleResourceByMessages(result);
                }
            } else {
                result = new ArrayList<Message>(0);
            }
        } catch (ClientProtocolException e) {
            result = new ArrayList<Message>(0);
            Log.e(TAG, "ClientProtocolException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            result = new ArrayList<Message>(0);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            result = new ArrayList<Message>(0);
        }
        return result;
    }

    /**
     * Always goes to the network, skipping the local lookup, yet still stores what it gets.
     * Returns null when not connected, on a non-200 status or on an I/O error.
     */
    public Resource retrieveMessageResourceFromInternet(String source) {
        Resource result = null;
        if (!NetUtils.isConnect(LezhiApplication.getContext())) {
            return result;
        }
        String url = this.getFullUrl("get.action");
        StringBuilder sb = new StringBuilder(url);
        sb.append("?source=").append(URLEncodeUtils.encodeURL(source));
        try {
            HttpUriRequest request = new HttpGet(sb.toString());
            addAuthHead(request);
            HttpResponse response = execute(request);
            Log.d(TAG, "status code=" + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                result = new Resource(parse(response));
                ResourceDao.instance().asyncInsert(null, result);
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
        return result;
    }

    /**
     * Checks the local store first and asks the network only on a miss. A fetched resource is
     * inserted asynchronously so later calls hit the store.
     */
    public Resource retrieveMessageResource(String source) {
        Resource result = ResourceDao.instance().getResourceBySource(source);
        if (result == null) {
            if (!NetUtils.isConnect(LezhiApplication.getContext())) {
                return result;
            }
            String url = this.getFullUrl("get.action");
            StringBuilder sb = new StringBuilder(url);
            sb.append("?source=").append(URLEncodeUtils.encodeURL(source));
            try {
                HttpUriRequest request = new HttpGet(sb.toString());
                addAuthHead(request);
                HttpResponse response = execute(request);
                Log.d(TAG, "status code=" + response.getStatusLine().getStatusCode());
                if (response.getStatusLine().getStatusCode() == 200) {
                    result = new Resource(parse(response));
                    ResourceDao.instance().asyncInsert(null, result);
                }
            } catch (ClientProtocolException e) {
                Log.e(TAG, "ClientProtocolException", e);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }
        return result;
    }

    protected JSONObject parse(HttpResponse response) throws ParseException, IOException {
        String jsonString = uncompressGZIP(response);
        return JSON.parseObject(jsonString);
    }

    protected JSONArray parseArray(HttpResponse response) throws ParseException, IOException {
        String resultString = uncompressGZIP(response);
        return JSON.parseArray(resultString);
    }

    /**
     * readLine drops line breaks, so a multi-line body is joined into one line; this suits JSON
     * but is not byte-exact.
     */
    protected String uncompressGZIP(HttpResponse response) throws IOException,
            UnsupportedEncodingException {

        GZIPInputStream gis = new GZIPInputStream(response.getEntity().getContent());

        InputStreamReader isr = new InputStreamReader(gis, "UTF-8");

        BufferedReader reader = new BufferedReader(isr);

        StringBuffer sb = new StringBuffer();
        String temp;

        while ((temp = reader.readLine()) != null) {
            sb.append(temp);
        }
        // gzip stops before the entity's end: closing hands the pooled connection back
        reader.close();
        return sb.toString();
    }

    /**
     * The header value is Base64 of the prefixed user id, a fixed literal segment and the access
     * token, encoded with the platform default charset.
     */
    protected void addAuthHead(HttpRequest request) {
        StringBuilder sb = new StringBuilder();
        sb.append("sinaminiblog::")
                .append(UserInfo.getWeiboUserID(LezhiApplication.getContext())).append("/")
                .append("123456").append(":")
                .append(UserInfo.getAccessToken(LezhiApplication.getContext()));
        Header header = new BasicHeader("authorize", BASE64Encoder.encode(sb.toString().getBytes()));
        request.addHeader(header);
    }

    /**
     * Fire-and-forget: the result reaches only the given handler, and nothing local is updated
     * here.
     */
    public void asyncMarkAsRead(long messageId, AsyncHttpResponseHandler responseHandler) {
        String url = getFullUrl("read.action");
        RequestParams params = new RequestParams();
        params.put("id", String.valueOf(messageId));
        // Sets the header on the shared client, so it stays on that client's later requests too;
        // calling it here applies the current token.
        addAuthHead(Http.asynClient);
        // async-http 1.4.4 takes no null handler
        Http.asynClient.post(url, params, responseHandler != null ? responseHandler : new AsyncHttpResponseHandler());
    }

    public void asyncMarkAsUnread(long messageId, AsyncHttpResponseHandler responseHandler) {
        String url = getFullUrl("unread.action");
        RequestParams params = new RequestParams();
        params.put("id", String.valueOf(messageId));
        addAuthHead(Http.asynClient);
        Http.asynClient.post(url, params, responseHandler != null ? responseHandler : new AsyncHttpResponseHandler());
    }

    /**
     * The local copy is deleted right after the post is queued, without waiting for the server's
     * answer.
     */
    public void asyncDeleteMessage(Message msg, AsyncHttpResponseHandler responseHandler) {
        String url = getFullUrl("del.action");
        addAuthHead(Http.asynClient);
        RequestParams params = new RequestParams();
        params.put("id", String.valueOf(msg.getMessageId()));
        Http.asynClient.post(url, params, responseHandler != null ? responseHandler : new AsyncHttpResponseHandler());
        MessageDao.instance().asyncDelete(null, msg);
    }

    protected void addAuthHead(AsyncHttpClient client) {
        StringBuilder sb = new StringBuilder();
        sb.append("sinaminiblog::")
                .append(UserInfo.getWeiboUserID(LezhiApplication.getContext())).append("/")
                .append("123456").append(":")
                .append(UserInfo.getAccessToken(LezhiApplication.getContext()));
        client.addHeader("authorize", BASE64Encoder.encode(sb.toString().getBytes()) );
    }

    /**
     * Holder class: the instance is built on the first getInstance call, once per class loader.
     */
    private static final class LezhiBookmarkGenerator {
        private static LezhiBookmarkServices instance = new LezhiBookmarkServices();
    }
}
