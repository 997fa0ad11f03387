/*
 * Stand-in for the Weibo client's Timeline API: statuses/update.json and statuses/upload.json on the Weibo
 * stand-in. As with the Weibo API, the status text of an upload is expected URL-encoded by the caller.
 */
package weibo4j;

import java.util.LinkedHashMap;
import java.util.Map;

import weibo4j.http.BASE64Encoder;
import weibo4j.http.ImageItem;
import weibo4j.model.Status;
import weibo4j.model.WeiboException;

public class Timeline extends Weibo {

	public Status UpdateStatus(String status) throws WeiboException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("status", status);
		return new Status(callJson(true, "statuses/update.json", p, true));
	}

	/**
	 * Sends the picture as a Base64 form field named pic, unlike weibo4j, which posts it to
	 * statuses/upload.json as a multipart upload.
	 */
	public Status UploadStatus(String status, ImageItem item) throws WeiboException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("status", status);
		p.put("pic", BASE64Encoder.encode(item.getContent()));
		return new Status(callJson(true, "statuses/upload.json", p, true));
	}

	public Status UploadStatus(String status, byte[] pic) throws WeiboException {
		return UploadStatus(status, new ImageItem(pic));
	}
}
