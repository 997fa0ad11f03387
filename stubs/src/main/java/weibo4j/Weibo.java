/*
 * Stand-in for the Sina Weibo client (weibo4j): the base of the API classes. The token set here holds for every
 * later call of any API object (the app sets it once on one object and calls through new ones). Requests go over
 * HTTP to the replacement server's Weibo stand-in (baseURL in the class-path file weibo.properties).
 */
package weibo4j;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import weibo4j.model.WeiboException;
import weibo4j.util.URLEncodeUtils;

public class Weibo {
	private static volatile String token;
	private static Properties config;

	public void setToken(String token) {
		Weibo.token = token;
	}

	static synchronized String getConfig(String key) {
		if (config == null) {
			config = new Properties();
			InputStream in = Weibo.class.getClassLoader().getResourceAsStream("weibo.properties");
			try {
				if (in != null) {
					config.load(in);
					in.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return config.getProperty(key);
	}

	/** GET (post false) or form POST to baseURL + path; the answer is a JSON object, an error a WeiboException. */
	static String call(boolean post, String path, Map<String, String> params, boolean withToken) throws WeiboException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getValue() != null) {
				form.append(form.length() == 0 ? "" : "&").append(e.getKey()).append('=')
						.append(URLEncodeUtils.encodeURL(e.getValue()));
			}
		}
		String url = getConfig("baseURL") + path;
		if (!post && form.length() > 0) {
			url += "?" + form;
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(20000);
			c.setReadTimeout(20000);
			c.setInstanceFollowRedirects(false);
			if (withToken) {
				if (token == null) {
					throw new WeiboException("Oauth2 token is not set!", -1, 21332, "invalid_access_token");
				}
				c.setRequestProperty("Authorization", "OAuth2 " + token);
			}
			if (post) {
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = c.getOutputStream();
				os.write(form.toString().getBytes("UTF-8"));
				os.close();
			}
			int status = c.getResponseCode();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while (in != null && (n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			String body = bos.toString("UTF-8");
			if (status != 200) {
				JSONObject err = null;
				try {
					err = JSON.parseObject(body);
				} catch (Exception e) {
					err = null;
				}
				if (err == null) {
					throw new WeiboException(body, status, -1, body);
				}
				throw new WeiboException(err.getString("error"), status, err.getIntValue("error_code"), err.getString("error"));
			}
			return body;
		} catch (IOException e) {
			throw new WeiboException(e);
		}
	}

	static JSONObject callJson(boolean post, String path, Map<String, String> params, boolean withToken) throws WeiboException {
		try {
			return JSON.parseObject(call(post, path, params, withToken));
		} catch (com.alibaba.fastjson.JSONException e) {
			throw new WeiboException(e);
		}
	}
}
