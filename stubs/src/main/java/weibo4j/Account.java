/* Stand-in for the Weibo client's Account API: account/get_uid.json on the Weibo stand-in. */
package weibo4j;

import java.util.Collections;

import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;

public class Account extends Weibo {

	public JSONObject getUid() throws WeiboException {
		try {
			return new JSONObject(call(false, "account/get_uid.json", Collections.<String, String> emptyMap(), true));
		} catch (JSONException e) {
			throw new WeiboException(e);
		}
	}
}
