package com.selvero.xyxpos.dms.bean.appinfo;

/**
 * The data of GET admin/rest/de/appInfo/{appId}: the app record that an install command names.
 */
public class AppRemoteInfoBean {
}
