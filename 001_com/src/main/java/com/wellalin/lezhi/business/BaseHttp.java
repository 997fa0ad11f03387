/*
 * Holds the HTTP plumbing shared by every API class: one pooled Apache client and one async
 * client, both configured once in the static initialiser, plus a retry count read from
 * hudee.properties. Subclasses supply getRootPath, from which getFullUrl and getHttpsFullUrl build
 * absolute URLs. execute sends a request that asks for gzip and retries transport failures. parse
 * and parseArray then gunzip the response body and hand the text to fastjson, so they are meant
 * for responses returned by execute.
 */
package com.wellalin.lezhi.business;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.utils.thread.ThreadPool;
import com.loopj.android.http.AsyncHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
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

public abstract class BaseHttp {

	public static final String TAG = "BaseHttp";

	static final HttpClient client;

	static final AsyncHttpClient asynClient;

	static final int RETRY_NUM;
	static {
		HttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(httpParams, 150);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// The thread-safe manager lets the single static client serve concurrent requests from any
		// thread, up to 150 pooled connections in total.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);
		client = new DefaultHttpClient(ccm, httpParams);
		// Connect and socket-read timeouts are both 20000 ms. The connection-manager timeout below
		// is the wait for a free pooled connection, and it is given as a Long because that
		// parameter is read as a long.
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		client.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		
		client.getParams().setParameter("http.connection-manager.timeout", 4000L);
		client.getParams().setParameter("http.protocol.head-body-timeout", 4000);

		
		asynClient = new AsyncHttpClient();
		asynClient.setTimeout(20000);
		asynClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
		// Async requests run on the app's shared ThreadPool executor rather than a pool of the
		// library's own.
		asynClient.setThreadPool(ThreadPool.getInstance().getExecutor());
		Properties props = new Properties();
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
	        InputStream ins = loader.getResourceAsStream("hudee.properties");
	        props.load(ins);
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		}
        // Defaults to 3 attempts. A missing retryNum makes Integer.valueOf(null) throw
        // NumberFormatException, as does non-numeric text, and the catch leaves temp at 3.
        int temp = 3;
        try {
        	temp = Integer.valueOf(props.getProperty("retryNum")).intValue();
        } catch(Exception e) {
        	System.err.println(e);
        }
        RETRY_NUM = temp;
    }

	protected String getFullUrl(String path) {
		return "http://" + getRootPath() + path;
	}

	protected String getHttpsFullUrl(String path) {
		return "https://" + getRootPath() + path;
	}
	
	abstract String getRootPath();

	protected HttpResponse execute(HttpUriRequest request)
			throws ClientProtocolException, IOException {
		// Added once, before the loop, so retries do not stack duplicate headers. time counts
		// attempts, so at most RETRY_NUM attempts are made: with 3, the first two failures retry
		// and the third is logged and rethrown; with 1 or less, the first failure is thrown.
		request.addHeader("Accept-Encoding","gzip"); 
		for (int time = 1;; ++time) {
			try {
				return client.execute(request);
			} catch (ClientProtocolException e) {
				if (time < RETRY_NUM) {
					continue;
				}
				Log.e(TAG, "Exception", e);
				throw e;
			} catch (IOException e) {
				if (time < RETRY_NUM) {
					continue;
				}
				Log.e(TAG, "Exception", e);
				throw e;
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				throw new RuntimeException(e);
			}
		}
	}
	
	protected JSONObject parse(HttpResponse response) throws ParseException,
			IOException {
		
		String jsonString=uncompressGZIP(response);
		
		return JSON.parseObject(jsonString);
	}
	//解压gzip
	private String uncompressGZIP(HttpResponse response)
			throws IOException, UnsupportedEncodingException {
		// Assumes the server honoured the gzip request, since a plain body makes the
		// GZIPInputStream constructor throw. readLine drops line breaks, which JSON text does not
		// need.
		GZIPInputStream gis = new GZIPInputStream(response.getEntity().getContent());
		InputStreamReader isr = new InputStreamReader(gis, "UTF-8");
		BufferedReader reader = new BufferedReader(isr);
		StringBuffer sb = new StringBuffer();
		String temp ;
		while ((temp = reader.readLine())!= null) {
			sb.append(temp);
		}
		// gzip stops before the entity's end: closing hands the pooled connection back
		reader.close();
		return sb.toString();
	}
	   
	protected JSONArray parseArray(HttpResponse response)
	throws ParseException,
	IOException {
		String jsonArrayString=uncompressGZIP(response);
		
	return JSON.parseArray(jsonArrayString);
	}
}
