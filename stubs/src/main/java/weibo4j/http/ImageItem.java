/* Stand-in for the Weibo client's ImageItem: the picture bytes of an upload. */
package weibo4j.http;

public class ImageItem {
	private final byte[] content;

	public ImageItem(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}
}
