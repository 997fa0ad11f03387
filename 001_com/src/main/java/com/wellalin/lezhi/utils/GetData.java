/*
 * Fetches JSON text from the server at domain + url and caches it as files under the SD path, in a
 * directory named after the url and a file named from the request parameters plus suffix. The
 * methods differ in which source comes first. getDataForContent and getDataForArticleList read the
 * cache first and go to the network only when the cache is empty and the device is online. The GET
 * getData and getDataForNotification use the network when online and the cache otherwise. The POST
 * getData falls back to the cache but never writes it, and getLoginData only posts.
 */
package com.wellalin.lezhi.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.exception.NetworkException;
import com.wellalin.lezhi.exception.UnAuthorizedException;
import com.wellalin.lezhi.http.Http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class GetData {
	private Context mContext;
	private String domain;
	private String suffix;
	private String sdPath;
	/**
	 * 正则表达式.
	 */
	private static final String PATTERN_STRING = "[0-9a-zA-Z]*";

	/**
	 * Reads domain, suffix and SD path from the application object, so LezhiApplication must be
	 * set up before this runs.
	 */
	public GetData() {
		this.mContext = LezhiApplication.getContext();
		this.domain = ((LezhiApplication) mContext).getDomain();
		this.suffix = ((LezhiApplication) mContext).getSuffix();
		this.sdPath = FileHelper.getSDPATH();
	}

	/**
	 * @category 读取本地缓存的json数据或者http数据(内容抽取专用)
	 * @param url
	 *            网络地址
	 * @param fileName
	 *            本地缓存文件名
	 * @param map
	 *            网络参数
	 * @return 返回json数据
	 * */
	public String getDataForContent(String url, String fileName, Map map) throws IOException {
		// 是否联网状态
		boolean isOnLine = NetUtils.isConnect(mContext);

		Log.d("GetData", "getData From Cache1！");
		String result = this.getJSonDataFromCache(sdPath + url + "/" + fileName);
		if (TextUtils.isEmpty(result)) {
			// Offline with no cache, this returns the "" from getJSonDataFromCache, not null.
			if(!isOnLine){
				return result;
			}
			Log.d("GetData", "getData From net！");
			result = Http.GetResponseContent(domain + url, map);
			if(!TextUtils.isEmpty(result)){
				try {
					boolean isjson = !result.matches(PATTERN_STRING);
					if (isjson) {
						Log.d("GetData", "GetData getData write to file");
						FileHelper fh = new FileHelper();
						fh.writeToFile(sdPath + url + "/", fileName, result);
					}
				} catch (Exception e) {
					Log.d("GetData", e.toString());
				}
			}
		}
		Log.d("GetData", "getData result：" + result.toString());
		return result;
	}
	
	/**
	 * @category 读取http数据或者本地缓存的json数据
	 * @param url
	 *            网络地址
	 * @param map
	 *            网络参数
	 * @param _isOnLine
	 *            是否从网络读取(可选)
	 * @return 返回json数据
	 * */
	public String getData(String url, Map<String, Object> map, Boolean... _isOnLine) throws IOException {
		// The name comes only from the parameters, so the same map under the same url hits the
		// same cache file.
		String fileName = ArticleServices.makeNameFromMap(map) + suffix;
		// 是否联网状态
		boolean isOnLine = NetUtils.isConnect(mContext);
		Log.d("GetData", "isOnLine1 :" + isOnLine);
		// 是否按照设置的条件读取数据
		if (_isOnLine != null && _isOnLine.length >= 1) {
			Log.d("GetData", "params" + _isOnLine + "dd" + _isOnLine[0]);
			isOnLine = _isOnLine[0];
		}
		Log.d("GetData", "isOnLine2 :" + isOnLine);
		String result = null;
		// isOnLine为true时利用网络获取文件，否则使用本地缓存
		if (isOnLine) {
			Log.d("GetData", "getData From net！");
			String getUrl = "";
			// Absolute URLs are fetched as they are, but the cache path is still built from the
			// raw url.
			if (url.startsWith("http")) {
				getUrl = url;
			} else {
				getUrl = domain + url;
			}
			result = Http.GetResponseContent(getUrl, map);
			if (!TextUtils.isEmpty(result)) {
				try {
					// Tries a JSON object first, then an array. The cached text is fastjson's
					// re-serialized form, while the caller gets the original body. If neither
					// parse works, nothing is cached and the raw body is returned below.
					JSONObject jsonObj = JSON.parseObject(result);
					Log.d("GetData", "GetData getData write to file");
					FileHelper fh = new FileHelper();
					String jsonString = jsonObj.toJSONString();
					fh.writeToFile(sdPath + url + "/", fileName, jsonString);
					return result;
				} catch (Exception e) {
					Log.d("GetData", e.toString());
					try {
						JSONArray jsonArray = JSON.parseArray(result);
						Log.d("GetData", "GetData getData write to file");
						FileHelper fh = new FileHelper();
						fh.writeToFile(sdPath + url + "/", fileName, jsonArray.toJSONString());
						return result;
					} catch (Exception e1) {
						Log.d("GetData", e1.toString());
					}
				}
			}
		} else {
			Log.d("GetData", "getData From Cache1！");
			result = this.getJSonDataFromCache(sdPath + url + "/" + fileName);
		}
		Log.d("GetData", "getData result：" + result.toString());
		return result;
	}

	/**
	 * @category post方式读取http数据
	 * @param url
	 *            网络地址
	 * @param entity
	 *            网络参数
	 * @return 返回json数据
	 * */
	public String getData(String url, List<NameValuePair> entity) throws UnAuthorizedException,
			NetworkException {
		Log.d("GetData", "GetData --getData1");
		// This name is used only for reading the cache when offline; this method never writes it.
		String fileName = ArticleServices.makeNameFromEntity(entity) + suffix;
		Log.d("GetData", "GetData --getData fileName： " + fileName);
		boolean isOnLine = NetUtils.isConnect(mContext);
		String result = null;
		if (isOnLine) {
			Log.d("GetData", "GetData -> getData From net！");
			result = Http.PostResponseContent(domain + url, entity);
		} else {
			Log.d("GetData", "getData From Cache3！");
			result = this.getJSonDataFromCache(sdPath + url + fileName);
		}
		Log.d("GetData", "getData  result：" + result.toString());
		return result;
	}
	
	/**
	 * @category 读取文章列表数据,先读本地缓存,没有则从网络获取
	 * @param url
	 *            网络地址
	 * @param nids
	 *            文章id列表
	 * @param _isOnLine
	 *            是否从网络读取(可选)
	 * @return 返回json数据
	 * */
	public String getDataForArticleList(String url, List<Long> nids, Boolean... _isOnLine) {
		// Cache first: the network is used only when the cached file is missing or empty.
		String fileName = ArticleServices.makeNameFromArrayList(nids) + suffix;
		boolean isOnLine = NetUtils.isConnect(mContext);
		Log.d("GetData", "isOnLine1 :" + isOnLine);
		if (_isOnLine != null && _isOnLine.length >= 1) {
			Log.d("GetData", "params" + _isOnLine + "dd" + _isOnLine[0]);
			isOnLine = _isOnLine[0];
		}
		Log.d("GetData", "isOnLine2 :" + isOnLine);
		Log.d("GetData", "getData From Cache1！");
		String result = this.getJSonDataFromCache(sdPath + url + "/" + fileName);
		if (TextUtils.isEmpty(result)) {
			if(!isOnLine){
				return result;
			}
			Log.d("GetData", "getData From net！");
			// After parsing, the whole array goes to the list cache file, and each element is also
			// written to articles/article/id=<id><suffix> so that single articles can be read from
			// the cache.
			result = Http.GetResponseContentForArticleList(domain + url, nids);
			try {
				JSONArray array = JSONArray.parseArray(result);
				Log.d("GetData", "GetData getData write to file");
				FileHelper fh = new FileHelper();
				fh.writeToFile(sdPath + url + "/", fileName, array.toJSONString());
				// 每篇文章也单独缓存
				for (int i = 0; i < array.size(); i++) {
					String jsonString = array.getJSONObject(i).toJSONString();
					fh.writeToFile(sdPath + "articles/article/", "id=" + array.getJSONObject(i).getString("id") + suffix, jsonString);
				}
			} catch (Exception e) {
				Log.e("GetData", "Exception", e);
			}
		}
		Log.d("GetData", "getData result：" + result.toString());
		return result;
	}

	/**
	 * @category 读取http数据或者本地缓存的json数据(通知专用)
	 * @param url
	 *            网络地址
	 * @param map
	 *            网络参数
	 * @return 返回json数据
	 * */
	public String getDataForNotification(String url, Map map) throws IOException {
		String fileName = ArticleServices.makeNameFromMap(map) + suffix;
		// 是否联网状态
		boolean isOnLine = NetUtils.isConnect(mContext);
		String result = null;
		if (isOnLine) {
			Log.d("GetData", "getData From net！");
			result = Http.GetResponseContent(domain + url, map);
			if(!TextUtils.isEmpty(result)){
				boolean isjson = !result.matches(PATTERN_STRING);
				if (isjson) {//如果返回是json则写文件
					Log.d("GetData", "GetData getData write to file");
					FileHelper fh = new FileHelper();
					// The directory here is sdPath + url, and the offline read below joins sdPath
					// + url + fileName; neither adds a "/".
					fh.writeToFile(sdPath + url, fileName, result);
				}
			}
		} else {
			Log.d("GetData", "getData From Cache2！");
			result = this.getJSonDataFromCache(sdPath + url + fileName);
		}
		Log.d("GetData", "getData result：" + result.toString());
		return result;
	}

	// 读本地缓存中jSon格式的数据
	public String getJSonDataFromCache(String filename) {
		FileHelper fh = new FileHelper();
		String strData = "";
		boolean isexists = fh.fileIsExists(filename);
		if (isexists) {// 判断文件是否存在
			try {
				strData = fh.readFromFile(filename);// 读取文件内容
			} catch (Exception e) {
				Log.e(GetData.class.getName(), e.toString());
			}
		}
		return strData;
	}

	// user登录用的方法
	public String getLoginData(String url, List<NameValuePair> entity) throws UnAuthorizedException,
			NetworkException {
		// Posts directly with no connectivity check and no caching.
		String result = Http.PostResponseContent(domain + url, entity);
		Log.d("GetData", "getData  result：" + result.toString());
		return result;
	}

}
