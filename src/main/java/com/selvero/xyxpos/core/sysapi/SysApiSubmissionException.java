package com.selvero.xyxpos.core.sysapi;

/**
 * A system operation that may have been submitted but whose acceptance is unconfirmed; the caller
 * must not try another path for it.
 */
public class SysApiSubmissionException extends RuntimeException {
    public SysApiSubmissionException(String operation, Throwable cause) {
        super("System operation unconfirmed: " + operation, cause);
    }
}
