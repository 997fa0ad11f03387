/* Stand-in for the Weibo client's User: a user object of the Weibo stand-in. */
package weibo4j.model;

import com.alibaba.fastjson.JSONObject;

/**
 * Keeps only id, screen name, name and picture URL, fewer fields than the client's User.
 */
public class User {
	private final String id, screenName, name, profileImageUrl;

	public User(JSONObject json) {
		id = json.getString("idstr") != null ? json.getString("idstr") : json.getString("id");
		screenName = json.getString("screen_name");
		name = json.getString("name");
		profileImageUrl = json.getString("profile_image_url");
	}

	public String getId() {
		return id;
	}

	public String getIdstr() {
		return id;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getName() {
		return name;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}
}
