/*
 * Checked exception carrying an integer error code and its message; the message is also passed to
 * Exception as the detail message.
 */
package com.selvero.xyxpos.dms.retrofit.throwsables;

/**
 * @Description: 服务器返回不正确
 */

public class RequestFaildException extends Exception {
    public int errorCode;
    public String errorMessage;

    public RequestFaildException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

}
