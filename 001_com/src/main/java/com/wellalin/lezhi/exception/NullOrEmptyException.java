/*
 * Unchecked exception, since it extends RuntimeException, adding no behavior; the four
 * constructors pass an optional message and cause straight to the parent.
 */
package com.wellalin.lezhi.exception;

public class NullOrEmptyException extends RuntimeException {

    private static final long serialVersionUID = 5920170230064973201L;

    public NullOrEmptyException() {
    }

    public NullOrEmptyException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NullOrEmptyException(String detailMessage) {
        super(detailMessage);
    }

    public NullOrEmptyException(Throwable throwable) {
        super(throwable);
    }

}
