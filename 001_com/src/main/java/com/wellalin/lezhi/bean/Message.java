/*
 * Turns message entries from a fastjson reply into Message objects and carries them between
 * Android components as Parcelables. The JSON constructor fills every field except the local id,
 * and parseMessageList applies it to each element of an array. writeToParcel and CREATOR must read
 * and write the fields in the same order and with the same types. Equality and hashing use only
 * resourceId, so two messages with different messageId but the same resourceId count as equal.
 */
package com.wellalin.lezhi.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.utils.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Message implements Parcelable {

	private static final String TAG = "Message";

	/**
	 * Local id that the JSON constructor never sets; it stays 0 unless setId or a parcel supplies
	 * it.
	 */
	private int id;
	private long messageId;
	private int resourceType;
	private String resourceId;
	private String summary;
	private String from;
	private long milliseconds;
	private boolean isRead;
	private String title;

	private boolean isFav;

	public Message() {
	}

	/**
	 * Missing numeric keys become 0 through getIntValue and getLongValue, and missing string keys
	 * stay null.
	 */
	public Message(JSONObject jo) {
		setResourceType(jo.getIntValue("resourceType"));
		setResourceId(jo.getString("resourceId"));
		setSummary(jo.getString("summary"));
		setFrom(jo.getString("source"));

		try {
			String time = jo.getString("createdAt");
			setMilliseconds(StringUtils.convertString2Date(time).getTime());
		} catch (ParseException e) {
			// A createdAt value that fails to parse falls back to the current time, so the message
			// still gets a usable timestamp.
			Log.e(TAG, "ParseException", e);

			setMilliseconds(System.currentTimeMillis());
		}

		// Only the exact string "n" means unread; a missing key (null) or any other value is
		// treated as read.
		setRead(!TextUtils.equals("n", jo.getString("isRead")));
		setMessageId(jo.getLongValue("id"));
		setTitle(jo.getString("title"));
		// Same rule as isRead: only "n" means not a favourite.
		setFav(!TextUtils.equals("n", jo.getString("isFavor")));

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public int getResourceType() {
		return resourceType;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * Null and empty both come back as "", so a parcel round trip turns a null sender into "".
	 */
	public String getFrom() {
		return TextUtils.isEmpty(from) ? "" : from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getMilliseconds() {
		return milliseconds;
	}

	public void setMilliseconds(long milliseconds) {
		this.milliseconds = milliseconds;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return TextUtils.isEmpty(title) ? "" : title;
	}

	public void setFav(boolean isFav) {
		this.isFav = isFav;
	}

	public boolean isFav() {
		return isFav;
	}

	/**
	 * Built from resourceId alone so it stays consistent with equals, which compares only that
	 * field.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((resourceId == null) ? 0 : resourceId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Message other = (Message) obj;
		if (resourceId == null) {
			if (other.resourceId != null)
				return false;
		} else if (!resourceId.equals(other.resourceId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Message [id=" + id + ", messageId=" + messageId + ", resourceType=" + resourceType + ", resourceId="
				+ resourceId + ", summary=" + summary + ", from=" + from + ", milliseconds=" + milliseconds
				+ ", isRead=" + isRead + ", title=" + title + ", isFav=" + isFav + "]";
	}

	// ------------------------ 以下是序列化相关的代码 ------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in createFromParcel field for field,
		// because Parcel has no keys; a new field must go into both at the same position.
		dest.writeInt(getId());
		dest.writeString(getFrom());
		dest.writeLong(getMilliseconds());
		dest.writeString(getResourceId());
		dest.writeInt(getResourceType());
		dest.writeString(getSummary());
		// Booleans go out as 1 or 0, and the reader counts only 1 as true.
		dest.writeInt(isRead() ? 1 : 0);
		dest.writeLong(getMessageId());
		dest.writeString(getTitle());
		dest.writeInt(isFav() ? 1 : 0);

	}

	/**
	 * Android uses this creator to rebuild a Message from the parcel written by writeToParcel.
	 */
	public static Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}

		@Override
		public Message createFromParcel(Parcel source) {
			Message p = new Message();
			p.setId(source.readInt());
			p.setFrom(source.readString());
			p.setMilliseconds(source.readLong());
			p.setResourceId(source.readString());
			p.setResourceType(source.readInt());
			p.setSummary(source.readString());
			p.setRead(source.readInt() == 1);
			p.setMessageId(source.readLong());
			p.setTitle(source.readString());
			// The title passes through getTitle on write, so a null title comes back as "".
			p.setFav(source.readInt() == 1);

			return p;
		}
	};

	/**
	 * 解析留言列表
	 */
	public static List<Message> parseMessageList(JSONArray jsonArray) {
		List<Message> list;
		// A null or empty array gives an empty list rather than null; otherwise each element
		// becomes a Message through the JSON constructor, in array order.
		if (jsonArray == null || jsonArray.isEmpty()) {
			list = new ArrayList<Message>(0);
		} else {
			list = new ArrayList<Message>(jsonArray.size());
			for (int i = 0; i < jsonArray.size(); i++) {
				list.add(new Message(jsonArray.getJSONObject(i)));
			}
		}

		return list;
	}

}
