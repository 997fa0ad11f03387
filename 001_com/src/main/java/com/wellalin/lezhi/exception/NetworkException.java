/*
 * Checked exception for failed network requests, with the standard constructors taking a message,
 * a cause, both or neither.
 */
package com.wellalin.lezhi.exception;

/**
 * 网络请求失败（非200应答或IO错误）
 */
public class NetworkException extends Exception {
    private static final long serialVersionUID = 3817620524176437281L;

    public NetworkException() {
    }


    public NetworkException(String detailMessage) {
        super(detailMessage);
    }


    public NetworkException(Throwable throwable) {
        super(throwable);
    }


    public NetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
