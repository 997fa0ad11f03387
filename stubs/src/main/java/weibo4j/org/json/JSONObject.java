/* Stand-in for the JSON object bundled with the Weibo client (weibo4j.org.json): a parsed JSON object, read by key. */
package weibo4j.org.json;

import com.alibaba.fastjson.JSON;

public class JSONObject {
	private final com.alibaba.fastjson.JSONObject json;

	public JSONObject(String source) throws JSONException {
		try {
			json = JSON.parseObject(source);
		} catch (com.alibaba.fastjson.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		if (json == null) {
			throw new JSONException("not a JSON object: " + source);
		}
	}

	public String getString(String key) throws JSONException {
		if (!json.containsKey(key)) {
			throw new JSONException("JSONObject[" + key + "] not found.");
		}
		// A key holding JSON null gives null in this stub, while json.org's getString never
		// returns null.
		return json.getString(key);
	}

	@Override
	public String toString() {
		return json.toJSONString();
	}
}
