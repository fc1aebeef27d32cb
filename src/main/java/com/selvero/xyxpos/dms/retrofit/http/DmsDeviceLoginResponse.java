package com.selvero.xyxpos.dms.retrofit.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvero.xyxpos.core.network.CoreAuthorization;
import com.selvero.xyxpos.dms.bean.LoginBean;

import java.io.IOException;

/** 解析设备登录响应并拒绝OAuth错误、空Token或空用户ID。 */
public final class DmsDeviceLoginResponse {
    private DmsDeviceLoginResponse() { }

    public static LoginBean parse(String body) throws IOException {
        try {
            JSONObject json = JSON.parseObject(body);
            if (json == null || json.containsKey("error")) {
                throw new IllegalArgumentException("设备登录未返回有效身份");
            }
            Object accessToken = json.get("access_token");
            Object userId = json.get("user_id");
            // Both fields must be non-blank strings, so a numeric user_id is rejected too.
            if (!(accessToken instanceof String) || ((String) accessToken).trim().isEmpty()
                    || !(userId instanceof String) || ((String) userId).trim().isEmpty()) {
                throw new IllegalArgumentException("设备登录缺少 access_token 或 user_id");
            }
            return json.toJavaObject(LoginBean.class);
        } catch (RuntimeException failure) {
            // Every parse or validation failure becomes an IOException, which fits the IOException
            // contract of token refresh. The body is left out: it may hold a live access token.
            throw new IOException("DMS 设备登录响应无效", failure);
        }
    }

    public static String authorization(LoginBean login) {
        return CoreAuthorization.normalizeBearer(login.getAccess_token());
    }
}
