/*
 * Stand-in for the device vendor's SysApi SDK (a device service, not served by any registry): the
 * callback through which the vendor service reports its connection and the results of the
 * requests made through SysApi.
 */
package com.paydevice.sdk.sysapi;

public interface ISysApiCallback {
    void onSystemUpdateStatusChange(int status);

    void onSystemUpdateProgress(int percentage);

    void onSystemUpdateError(int errorCode);

    void onAppInstallResult(int result);

    void onAppUninstallResult(int result);

    void onConnectedCallback();

    void onDisconnectCallback();
}
