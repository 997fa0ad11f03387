/* Stand-in for the Weibo client's UserWapper: one page of users. */
package weibo4j.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the users, without the real class's cursors and total.
 */
public class UserWapper {
	private final List<User> users = new ArrayList<User>();

	public UserWapper(JSONObject json) {
		JSONArray arr = json.getJSONArray("users");
		for (int i = 0; arr != null && i < arr.size(); i++) {
			users.add(new User(arr.getJSONObject(i)));
		}
	}

	public List<User> getUsers() {
		return users;
	}
}
