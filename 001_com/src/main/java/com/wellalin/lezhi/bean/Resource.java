/*
 * Keeps every field in one JSONObject that is also handed to ArticleImpl, so the accessors here
 * read and write that single map under fixed keys. CREATOR rebuilds an instance by parsing one
 * string from the Parcel as JSON.
 */
package com.wellalin.lezhi.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 书签文章资源（书签服务器get.action的返回：resourceId、content、source等），保存在resource.db。
 * 字段保存在JSON中，同时作为Article使用（content即正文，related为相关文章）。
 */
public class Resource extends ArticleImpl {

	private static final String DB_ID = "_id";
	private static final String RESOURCE_ID = "resourceId";
	private static final String SOURCE = "source";

	public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>() {

		@Override
		public Resource createFromParcel(Parcel source) {
			return new Resource(JSON.parseObject(source.readString()));
		}

		@Override
		public Resource[] newArray(int size) {
			return new Resource[size];
		}
	};

	/** 与ArticleImpl共用的JSON对象 */
	private final JSONObject json;

	public Resource() {
		this(new JSONObject());
	}

	public Resource(JSONObject jsonObject) {
		// A null argument is replaced with an empty object, so json is never null.
		this(jsonObject != null ? jsonObject : new JSONObject(), true);
	}

	private Resource(JSONObject jsonObject, boolean shared) {
		super(jsonObject);
		// Stores the same reference that was passed to the superclass constructor.
		this.json = jsonObject;
	}

	/**
	 * 数据库中的_id，0表示尚未保存
	 */
	public int getId() {
		// getIntValue yields 0 when _id is absent, which is how an unsaved resource reads.
		return json.getIntValue(DB_ID);
	}

	public void setId(int id) {
		json.put(DB_ID, id);
	}

	public String getResourceId() {
		return json.getString(RESOURCE_ID);
	}

	public void setResourceId(String resourceId) {
		json.put(RESOURCE_ID, resourceId);
	}

	/**
	 * 文章原始地址
	 */
	public String getSource() {
		return json.getString(SOURCE);
	}

	public void setSource(String source) {
		json.put(SOURCE, source);
	}
}
