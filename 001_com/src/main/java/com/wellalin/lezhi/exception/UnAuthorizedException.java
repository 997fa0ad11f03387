/*
 * Checked exception that only mirrors Exception's constructors; CoverStory.coverStory declares it,
 * so its callers must handle or declare it.
 */
package com.wellalin.lezhi.exception;

public class UnAuthorizedException extends Exception {
    private static final long serialVersionUID = -2224100974682851125L;
    
    public UnAuthorizedException() {
    }


    public UnAuthorizedException(String detailMessage) {
        super(detailMessage);
    }


    public UnAuthorizedException(Throwable throwable) {
        super(throwable);
    }


    public UnAuthorizedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
