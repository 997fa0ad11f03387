/* Stand-in for the Weibo client's Status: a post answered by the Weibo stand-in. */
package weibo4j.model;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps only id, mid, text and creation time, fewer fields than the client's Status.
 */
public class Status {
	private final String id, mid, text;
	private final Date createdAt;

	public Status(JSONObject json) throws WeiboException {
		id = json.getString("idstr");
		mid = json.getString("mid");
		text = json.getString("text");
		try {
			createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(json.getString("created_at"));
		} catch (ParseException e) {
			throw new WeiboException(e);
		}
	}

	public String getId() {
		return id;
	}

	public String getMid() {
		return mid;
	}

	public String getText() {
		return text;
	}

	public Date getCreatedAt() {
		return createdAt;
	}
}
