/* Stand-in for the Weibo client's UserWapper: one page of users with its cursors. */
package weibo4j.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UserWapper {
	private final List<User> users = new ArrayList<User>();
	private final long nextCursor, previousCursor, totalNumber;

	public UserWapper(JSONObject json) {
		JSONArray arr = json.getJSONArray("users");
		for (int i = 0; arr != null && i < arr.size(); i++) {
			users.add(new User(arr.getJSONObject(i)));
		}
		nextCursor = json.getLongValue("next_cursor");
		previousCursor = json.getLongValue("previous_cursor");
		totalNumber = json.getLongValue("total_number");
	}

	public List<User> getUsers() {
		return users;
	}

	public long getNextCursor() {
		return nextCursor;
	}

	public long getPreviousCursor() {
		return previousCursor;
	}

	public long getTotalNumber() {
		return totalNumber;
	}
}
