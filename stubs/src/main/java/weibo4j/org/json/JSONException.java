/* Stand-in for the JSON exception bundled with the Weibo client (weibo4j.org.json). */
package weibo4j.org.json;

public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
