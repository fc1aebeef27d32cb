/*
 * Run states for an app, each with a string from getState. A factory method picks one state from
 * whether the app was seen running and the API level.
 */
package com.selvero.xyxpos.dms.bean.appinfo;

import android.os.Build;

public enum RunStateType {
    // 运行状态
    STATE_RUNNING("RUNNING"),
    // 未运行
    STATE_NOT_RUNNING("NOT_RUNNING"),
    // 未知
    STATE_UNKNOWN("UNKNOWN"),
    // 未安装
    STATE_NOT_INSTALLED("SILENT");

    //运行状态
    private final String state;

    RunStateType(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /**
     * 观察到运行时返回 RUNNING；否则 API 级别 >= 26 返回 UNKNOWN，更低版本返回 NOT_RUNNING。
     */
    public static RunStateType fromObservation(boolean observedRunning, int apiLevel) {
        if (observedRunning) {
            return STATE_RUNNING;
        }
        // Build.VERSION_CODES.O is 26, so an unobserved app on level 26 maps to STATE_UNKNOWN and
        // on level 25 to STATE_NOT_RUNNING. This method never returns STATE_NOT_INSTALLED.
        return apiLevel >= Build.VERSION_CODES.O ? STATE_UNKNOWN : STATE_NOT_RUNNING;
    }
}
