/*
 * Checked exception that adds nothing to Exception, so callers must declare or catch it; its four
 * constructors forward an optional message and cause unchanged.
 */
package com.wellalin.lezhi.exception;

public class LezhiUnAuthorizedException extends Exception {
    private static final long serialVersionUID = -2224100974682851125L;
    
    public LezhiUnAuthorizedException() {
    }


    public LezhiUnAuthorizedException(String detailMessage) {
        super(detailMessage);
    }


    public LezhiUnAuthorizedException(Throwable throwable) {
        super(throwable);
    }


    public LezhiUnAuthorizedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
