/* Stand-in for the Weibo client's WeiboException: HTTP status, Weibo error code and error text of a failed call. */
package weibo4j.model;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private int statusCode = -1;
	private int errorCode = -1;
	private String error;

	public WeiboException(String msg, int statusCode, int errorCode, String error) {
		super(msg + " (status " + statusCode + ", error_code " + errorCode + ")");
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.error = error;
	}

	public WeiboException(Exception cause) {
		super(cause);
		this.error = cause.toString();
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getError() {
		return error;
	}
}
