/* Stand-in for the Weibo client's BASE64Encoder: standard Base64 on one line. */
package weibo4j.http;

import java.util.Base64;

public class BASE64Encoder {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
