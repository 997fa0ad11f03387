/*
 * Wraps one shared, pooled Apache HttpClient and one asynchronous client, both set up once in the
 * static block, and offers static helpers that send GET or form-encoded POST requests. Each helper
 * builds the URL or body, adds an accessToken header read from the application object (getResponse
 * only when isSign is set; execute adds none), runs the request on the shared pool and turns
 * status and body into a result. The helpers handle failure differently: one returns null, two
 * return an empty string, and others throw checked exceptions. All of them share a pool capped at
 * 20 connections, and they read each body fully or abort the request so its connection goes back
 * to the pool.
 */
package com.wellalin.lezhi.http;

import android.util.Log;

import com.wellalin.lezhi.exception.NetworkException;
import com.wellalin.lezhi.exception.UnAuthorizedException;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class Http
{
	/**
	 * Used by every helper and by execute; the thread-safe connection manager lets several threads
	 * run requests through it at once.
	 */
	public static final HttpClient httpClient;
	/**
	 * Separate asynchronous client with the same 20-second timeout and the default SSL socket
	 * factory.
	 */
	public static final AsyncHttpClient asynClient;

	static
	{
		HttpParams params = new BasicHttpParams();
		// At most 20 pooled connections over all hosts; a further request waits for one to be
		// freed.
		ConnManagerParams.setMaxTotalConnections(params, 20);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain sockets serve http on port 80, and the default SSL factory serves https on port
		// 443.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(connManager, params);
		// Read timeout and connect timeout are both 20 seconds, given in milliseconds.
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		// Waiting for a pooled connection gives up after 4 seconds; the value must be a Long,
		// because the connection manager reads this parameter as a long and casts it.
		httpClient.getParams().setParameter("http.connection-manager.timeout", new Long(4 * 1000));
		httpClient.getParams().setParameter("http.protocol.head-body-timeout", 4 * 1000);

		asynClient = new AsyncHttpClient();
		asynClient.setTimeout(20000);
		asynClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
	}

	/**
	 * Only static members, so no instances are made.
	 */
	private Http()
	{
	}

	/**
	 * Returns null on a non-200 status, a missing or too-large Content-Length, or any failure, and then
	 * releases the connection. A returned stream keeps its pooled connection leased until the caller
	 * closes it.
	 */
	public static InputStream getResponse(String url, Map<String, Object> params, boolean isSign, long maxFileSize)
	{
		// Pairs are appended unencoded, in the map's iteration order; {a=1, b=x} gives "&a=1&b=x",
		// and swapping the first '&' for '?' yields "?a=1&b=x". The base URL is expected to carry
		// no query yet.
		if (params != null && !params.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			for (Entry<String, Object> entry : params.entrySet())
			{
				String key = entry.getKey();
				Object value = entry.getValue();
				sb.append("&").append(key).append("=").append(value);
			}
			if (sb.length() > 0) {
                 sb = sb.replace(0, 1, "?");
                 url += sb.toString();
            }
		}

		Log.d("online", "Http Url:" + url);
		// Spaces become %20; without this, HttpGet would reject the URL, and it is built outside
		// the try block.
		url = url.replaceAll(" ", "%20");
		HttpGet get = new HttpGet(url);
		if (isSign)
		{
			LezhiApplication application = (LezhiApplication) LezhiApplication.getContext();
			Log.d("online", "Http GetResponseContent accessToken set");
			get.setHeader("accessToken", application.getAccessToken());
		}

		InputStream instream = null;
		try
		{
			HttpResponse response = httpClient.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK)
			{
				// Only hand out the stream when a Content-Length is given and within the limit
				Header lengthHeader = response.getFirstHeader("Content-Length");
				// A body sent without Content-Length yields null. A malformed length makes
				// parseLong throw, which the general catch handles, so the result is again null.
				// Example: with maxFileSize 1048576, a Content-Length of 2000000 gives null.
				if (lengthHeader != null && Long.parseLong(lengthHeader.getValue()) <= maxFileSize)
				{
					HttpEntity resEntity = response.getEntity();
					instream = resEntity.getContent();
				}
			}

		} catch (ClientProtocolException e)
		{
			Log.e("online", "Http get --ClientProtocolException:url is " + url, e);
		} catch (IOException e)
		{
			Log.e("online", "Http get --IOException:url is " + url, e);
		} catch (Exception e)
		{
			Log.e("online", "Http get --Exception:url is " + url, e);
		}
		// No stream handed out: the connection goes back to the pool
		if (instream == null)
			get.abort();
		return instream;
	}

	public static String GetResponseContent(String url, Map<String, Object> params) throws IOException
	{
		// Values are URL-encoded as UTF-8 but keys are not; {q="a b"} becomes "?q=a+b". An empty
		// map leaves the URL unchanged.
		StringBuilder sb = new StringBuilder();
		for (Entry<String, Object> entry : params.entrySet())
		{
			sb.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		if (sb.length() > 0)
			sb = sb.replace(0, 1, "?");
		String ParamsString = sb.toString();
		String Url = url + ParamsString;
		Log.d("Http", "get method:" + Url);
		HttpGet myget = new HttpGet(Url);
		LezhiApplication application = (LezhiApplication) LezhiApplication.getContext();
		// Here the token is always sent, with no flag to turn it off.
		myget.setHeader("accessToken", application.getAccessToken());
		try
		{
			HttpResponse myhResponse = httpClient.execute(myget);
			int statusCode = myhResponse.getStatusLine().getStatusCode();
			// Any status but 200 has its body read only for the log, which frees the connection,
			// and the method then returns "". So an empty body and a failed status look the same
			// to callers; I/O errors are logged and rethrown.
			if (statusCode == HttpStatus.SC_OK)
			{
				HttpEntity entity = myhResponse.getEntity();
				String retSrc = EntityUtils.toString(entity, "UTF-8");
				Log.v("online", "Http EntityUtils.toString:" + retSrc);
				return retSrc;
			} else
			{
				Log.w("online", "Http ---HttpGet statusCode===>:" + statusCode);
				HttpEntity entity = myhResponse.getEntity();
				String retSrc = EntityUtils.toString(entity, "UTF-8");
				Log.w("online", "Http ---HttpGet Response Body===>:" + retSrc);
			}

		} catch (ClientProtocolException e)
		{
			Log.e("online", "Http get --ClientProtocolException" + e.toString());
			throw e;
		} catch (IOException e)
		{
			Log.e("online", "Http get --IOException" + e.toString());
			throw e;
		}
		return "";
	}


	public static String GetResponseContentForArticleList(String url, List<Long> params)
	{
		String Url = "";
		// A null or empty list returns "" before any request is made.
		if (params == null || params.size() == 0)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Long id : params)
		{
			// Each id repeats the same key; [3, 7] builds "&id=3&id=7", and setCharAt makes it
			// "?id=3&id=7". The list is known to be non-empty here, so index 0 exists.
			sb.append("&id=").append(id);
		}
		sb.setCharAt(0, '?');
		String ParamsString = sb.toString();
		Url = url + sb.toString();

		Log.v("online", "Http GetResponseContentForArticleList ParamsString:" + ParamsString);
		Log.v("online", "Http Url:" + Url);
		HttpGet myget = new HttpGet(Url);
		LezhiApplication application = (LezhiApplication) LezhiApplication.getContext();
		Log.v("online", "Http GetResponseContent " + application.getWeiboUID());
		// The token here comes from UserInfo.getAccessToken, not from the application's own
		// getter.
		myget.setHeader("accessToken", UserInfo.getAccessToken(application));
		try
		{
			HttpResponse myhResponse = httpClient.execute(myget);
			int statusCode = myhResponse.getStatusLine().getStatusCode();
			// The body is returned for every status, so callers must judge the content themselves;
			// "" comes only from an exception or an empty list.
			if (statusCode == HttpStatus.SC_OK)
			{
				HttpEntity entity = myhResponse.getEntity();
				String retSrc = EntityUtils.toString(entity, "UTF-8");
				Log.v("online", "Http EntityUtils.toString:" + retSrc);
				return retSrc;
			} else
			{
				Log.i("online", "Http ---HttpGet方式请求失败" + statusCode);
				HttpEntity entity = myhResponse.getEntity();
				String retSrc = EntityUtils.toString(entity, "UTF-8");
				return retSrc;

			}

		} catch (ClientProtocolException e)
		{
			Log.v("online", "Http get --ClientProtocolException" + e.toString());
		} catch (IOException e)
		{
			Log.v("online", "Http get --IOException" + e.toString());
		} catch (Exception e)
		{
			Log.v("online", "Http get --Exception" + e.toString());
		}
		return "";
	}

	
	public static String PostResponseContent(String url, List<NameValuePair> entity) throws UnAuthorizedException, NetworkException
	{
		HttpPost mypost = new HttpPost(url);
		LezhiApplication application = (LezhiApplication) LezhiApplication.getContext();
		// The form body is always sent as UTF-8 url-encoded data.
		mypost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		mypost.setHeader("accessToken", application.getAccessToken());
		Log.d("online", "Http PostResponseContent Url：" + url);
		Log.d("online", "Http PostResponseContent userId：" + application.getWeiboUID());
		try
		{
			mypost.setEntity(new UrlEncodedFormEntity(entity, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(mypost);
			int statusCode = response.getStatusLine().getStatusCode();
			// A 401 aborts the request without reading the body, which frees the connection. It
			// then raises UnAuthorizedException, so callers can tell a rejected token apart from
			// the NetworkException used for other failures.
			if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				mypost.abort();
				throw new UnAuthorizedException();
			}
			if (statusCode != HttpStatus.SC_OK)
			{
				// Other statuses have their body logged and then raise NetworkException with the
				// code in its message, e.g. "statusCode:500".
				HttpEntity entity2 = response.getEntity();
				String retsrc = EntityUtils.toString(entity2, "UTF-8");
				Log.e("Http", retsrc);

				throw new NetworkException("statusCode:" + statusCode);
			} else
			{
				HttpEntity entity2 = response.getEntity();
				String retsrc = EntityUtils.toString(entity2, "UTF-8");
				return retsrc;
			}

		} catch (ClientProtocolException e)
		{
			Log.e("online", "Http post --ClientProtocolException" + e.toString());
			// Transport errors, including an encoding failure from UrlEncodedFormEntity, are
			// wrapped, so callers only have to handle these two checked types.
			throw new NetworkException(e);
		} catch (IOException e)
		{
			Log.e("online", "Http post --IOException" + e.toString());
			throw new NetworkException(e);
		}
	}

	/**
	 * Unlike PostResponseContent, this sets no explicit Content-Type and throws nothing: it
	 * returns the body for any status, and "" when an I/O error occurs.
	 */
	public static String PostResponseContentForPersoInfo(String url, List<NameValuePair> entity)
	{
		HttpPost mypost = new HttpPost(url);
		LezhiApplication application = (LezhiApplication) LezhiApplication.getContext();
		mypost.setHeader("accessToken", application.getAccessToken());
		Log.v("online", "Http PostResponseContentForPersoInfo Url：" + url);
		Log.v("online", "Http PostResponseContentForPersoInfo userId：" + application.getWeiboUID());
		try
		{

			mypost.setEntity(new UrlEncodedFormEntity(entity, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(mypost);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK)
			{
				String retsrc = EntityUtils.toString(response.getEntity(), "UTF-8");
				return retsrc;
			} else
			{
				Log.i("online", "Http ---HttpPost方式请求失败:" + statusCode);
				HttpEntity entity2 = response.getEntity();
				String retsrc = EntityUtils.toString(entity2, "UTF-8");
				return retsrc;
			}

		} catch (ClientProtocolException e)
		{
			Log.v("online", "Http PostResponseContentForPersoInfo Post --ClientProtocolException" + e.toString());
		} catch (IOException e)
		{
			Log.v("online", "Http PostResponseContentForPersoInfo post --IOException" + e.toString());
		}
		return "";
	}

	/**
	 * Passes the request straight to the shared client with no token header. The caller owns the
	 * response and must consume or abort its entity so the pooled connection is freed.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws ClientProtocolException, IOException {
		return httpClient.execute(request);
	}

}
