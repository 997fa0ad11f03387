// Stand-in for the Kaixin platform's client library: the error a Kaixin API answer carries.
package com.fenrilin.api.kaixin.connect;

public class KaixinError {
	private final int errorCode;
	private final String errorMessage;

	public KaixinError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return errorCode + ": " + errorMessage;
	}
}
