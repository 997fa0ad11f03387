/*
 * Read-only topic built from a JSON object; a missing id or count becomes 0 and a missing title
 * becomes null.
 */
package com.wellalin.lezhi.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 话题（articles/trend的一项：id、title、count）
 */
public class Topic {
	private int topicId;
	private String title;
	private int count;

	public Topic(JSONObject json) {
		topicId = json.getIntValue("id");
		title = json.getString("title");
		count = json.getIntValue("count");
	}

	public int getTopicId() {
		return topicId;
	}

	public String getTitle() {
		return title;
	}

	public int getCount() {
		return count;
	}
}
