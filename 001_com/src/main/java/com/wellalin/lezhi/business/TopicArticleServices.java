package com.wellalin.lezhi.business;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.ArticleUtils;
import com.wellalin.lezhi.utils.GetData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton created through the holder class. The page field is shared by every caller.
 */
public class TopicArticleServices {
	private static final String TAG = "TopicServices";
	private int page;
	
	private TopicArticleServices() {
		
	}
	
	public static TopicArticleServices getInstance() {
		return TopicArticleServicesBuilder.instance;
	}
	
	public List<Article> getFirstPageTopicArticles (Context ctx, int topicId) throws IOException {
		page = 1;
		return getTopicArticles(ctx, page, topicId);
	}
	
	/**
	 * Advances the shared page before fetching.
	 */
	public List<Article> getNextPageTopicArticles(Context ctx, int topicId) throws IOException {
		page ++;
		return getTopicArticles(ctx, page, topicId);
	}
	
	/**
	 * An empty body yields an empty list, never null. An IOException rolls the page back and is
	 * rethrown, so the caller can tell a failed request from the end of the list. A body that is
	 * not a JSON array makes the parser throw, and that reaches the caller.
	 */
	public List<Article> getTopicArticles(Context ctx, int page, int topicId) throws IOException {
		List<Article> articles = new ArrayList<Article>(0);
		Map<String, Object> map=new HashMap<String,Object>();
		map.put("trendid", topicId);
		map.put("page", page);
		map.put("count", SystemInfo.getDefaultPageSize(ctx));
		
		try {
			GetData gdata=new GetData();
			String action="articles/trendArticles";
			String result=gdata.getData(action, map);
			
			if (!TextUtils.isEmpty(result)) {
				JSONArray topicArray = JSON.parseArray(result);
				articles = ArticleUtils.parse(topicArray);
			} else {
				this.page--;
			}
		} catch (IOException e) {
			this.page--;
			Log.e(TAG, "IOException", e);
			throw e;
		}
		return articles;
	}
	
	public int getPage() {
		return page;
	}
	
	/**
	 * Holder idiom: class initialisation creates exactly one instance, on the first getInstance
	 * call.
	 */
	private static class TopicArticleServicesBuilder {
		private static final TopicArticleServices instance = new TopicArticleServices();
	}
}
