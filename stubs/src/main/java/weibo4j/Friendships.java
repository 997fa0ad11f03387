/* Stand-in for the Weibo client's Friendships API: mutual friends, followers and follow by name on the Weibo stand-in. */
package weibo4j;

import java.util.LinkedHashMap;
import java.util.Map;

import weibo4j.model.Paging;
import weibo4j.model.User;
import weibo4j.model.UserWapper;
import weibo4j.model.WeiboException;

/**
 * Only bilateral friends, followers by uid and follow by screen name of the Friendships API are
 * kept here; each sends its parameters through Weibo.callJson with the shared token.
 */
public class Friendships extends Weibo {

	public UserWapper getFriendsBilateral(String uid) throws WeiboException {
		return getFriendsBilateral(uid, 0, null);
	}

	public UserWapper getFriendsBilateral(String uid, Integer sort, Paging page) throws WeiboException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("uid", uid);
		if (sort != null) {
			p.put("sort", sort.toString());
		}
		if (page != null) {
			p.put("page", String.valueOf(page.getPage()));
			if (page.getCount() > 0) {
				p.put("count", String.valueOf(page.getCount()));
			}
		}
		return new UserWapper(callJson(false, "friendships/friends/bilateral.json", p, true));
	}

	public UserWapper getFollowersById(String uid) throws WeiboException {
		return getFollowersById(uid, null, null);
	}

	public UserWapper getFollowersById(String uid, Integer count, Integer cursor) throws WeiboException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("uid", uid);
		if (count != null) {
			p.put("count", count.toString());
		}
		if (cursor != null) {
			p.put("cursor", cursor.toString());
		}
		return new UserWapper(callJson(false, "friendships/followers.json", p, true));
	}

	public User createFriendshipsByName(String screenName) throws WeiboException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("screen_name", screenName);
		return new User(callJson(true, "friendships/create.json", p, true));
	}
}
