/* Stand-in for the Weibo client's Users API: users/show.json on the Weibo stand-in. */
package weibo4j;

import java.util.Collections;

import weibo4j.model.User;
import weibo4j.model.WeiboException;

public class Users extends Weibo {

	public User showUserById(String uid) throws WeiboException {
		return new User(callJson(false, "users/show.json", Collections.singletonMap("uid", uid), true));
	}
}
