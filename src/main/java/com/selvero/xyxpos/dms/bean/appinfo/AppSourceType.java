/*
 * Three app source categories, system, third-party and self-developed, each with an uppercase
 * string from getSource.
 */
package com.selvero.xyxpos.dms.bean.appinfo;

public enum AppSourceType {
    //系统
    Source_SYSTEM("SYSTEM"),
    //三方
    Source_THIRD("THIRD"),
    //自研
    Source_ONESELF("ONESELF");

    private String source;

    AppSourceType(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
