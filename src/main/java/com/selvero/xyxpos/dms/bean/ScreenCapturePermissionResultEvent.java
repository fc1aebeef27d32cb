/*
 * The immutable result of one screen-capture permission request. It carries the grant decision,
 * whether the request came from the remote screenshot flow, a reason and a token that identifies
 * the request. The constructor fixes all four values, and the getters only read them.
 */
package com.selvero.xyxpos.dms.bean;

public class ScreenCapturePermissionResultEvent {

    /**
     * 这次权限请求的唯一标识
     */
    private final String requestToken;

    /**
     * true: 用户允许截屏
     * false: 用户拒绝截屏
     */
    private final boolean granted;

    /**
     * 这次权限请求是否来自远程截屏流程
     */
    private final boolean remoteRequest;

    /**
     * The cancellation reason, as the constructor's documentation describes it. It is stored
     * without any check and may be null.
     */
    private final String reason;

    /**
     * @param granted       是否授权
     * @param remoteRequest 是否来自远程截屏
     * @param reason        取消原因
     * @param requestToken  本次权限请求的唯一标识
     */
    public ScreenCapturePermissionResultEvent(boolean granted, boolean remoteRequest, String reason, String requestToken) {
        this.requestToken = requestToken;
        this.granted = granted;
        this.remoteRequest = remoteRequest;
        this.reason = reason;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public boolean isGranted() {
        return granted;
    }

    public boolean isRemoteRequest() {
        return remoteRequest;
    }

    public String getReason() {
        return reason;
    }
}
