package com.selvero.xyxpos.dms.bean;

/**
 * The device login answer (admin/oauth2/token). It is also posted on EventBus once the device is
 * logged in, so the permission page can load its list.
 */
public class LoginBean {

    private String access_token;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
}
