/*
 * Pages through topics from the "articles/trend" action and turns each array element into a Topic.
 * The singleton keeps a page counter: getFirstPageTopics resets it to 1, getNextPageTopics moves
 * it on, and getTopics steps it back when a page brings nothing or the request fails. This keeps
 * the counter in line with the pages actually loaded.
 */
package com.wellalin.lezhi.business;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.wellalin.lezhi.bean.Topic;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.GetData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicServices {
	private static final String TAG = "TopicServices";
	/**
	 * The last page requested, shared by every caller of the singleton.
	 */
	private int page;
	
	private TopicServices() {
		
	}
	
	public static TopicServices getInstance() {
		return TopicServiceBuilder.instance;
	}
	
	public List<Topic> getFirstPageTopics (Context ctx) throws IOException {
		page = 1;
		return getTopics(ctx, page);
	}
	
	public List<Topic> getNextPageTopics(Context ctx) throws IOException {
		page ++;
		return getTopics(ctx, page);
	}
	
	/**
	 * An empty body yields an empty list, never null. An IOException rolls the page back and is
	 * rethrown, so the caller can tell a failed request from the end of the list.
	 */
	public List<Topic> getTopics(Context ctx, int page) throws IOException {
		List<Topic> topics = new ArrayList<Topic>(0);
		Map<String, Object> map=new HashMap<String,Object>();
		map.put("page", page);
		map.put("count", SystemInfo.getDefaultPageSize(ctx));
		
		try {
			GetData gdata=new GetData();
			String action="articles/trend";
			String result=gdata.getData(action, map);
			
			if (!TextUtils.isEmpty(result)) {
				JSONArray topicArray = JSON.parseArray(result);
				topics = new ArrayList<Topic>(topicArray.size());
				for(int i = 0; i < topicArray.size(); ++ i) {
					// Each element is built on its own, so one bad entry is logged and skipped
					// while the rest are kept.
					try {
						Topic t = new Topic(topicArray.getJSONObject(i));
						topics.add(t);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Decrements the field, not the parameter. After an empty page 3 the counter
				// returns to 2, so the next call asks for page 3 again; an empty first page drops
				// it to 0.
				this.page--;
			}
		} catch (IOException e) {
			this.page--;
			Log.e(TAG, "IOException", e);
			throw e;
		}
		return topics;
	}
	
	public int getPage() {
		return page;
	}
	
	/**
	 * Holder idiom: the instance is created on the first getInstance call, once, by the
	 * class-loading rules.
	 */
	private static class TopicServiceBuilder {
		private static final TopicServices instance = new TopicServices();
	}
}
