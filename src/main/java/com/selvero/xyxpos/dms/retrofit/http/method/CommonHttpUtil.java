/*
 * Builds each device-management request as a Retrofit Observable. Each method assembles its
 * parameters and serializes them into a JSON body with fastjson, or passes them as query or path
 * values. It then gets the SYApiFunction proxy from RetrofitFactory and applies the
 * BaseHttpUtil.setThread() transformer. The non-deferred methods read device data and build their
 * bodies at call time. reportDevicePermission and getDevicePermissionList use Observable.defer, so
 * that work waits until subscription. getAppInfoById is the only method that parses the raw
 * response into a BaseEntity itself.
 */
package com.selvero.xyxpos.dms.retrofit.http.method;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvero.xyxpos.deviceprovidor.DeviceRegistrationProviderHelper;
import com.selvero.xyxpos.deviceprovidor.PrinterReportBean;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.bean.DeviceInfoBean;
import com.selvero.xyxpos.dms.bean.RemoteStatus;
import com.selvero.xyxpos.dms.bean.appinfo.AppInfo;
import com.selvero.xyxpos.dms.bean.appinfo.AppRemoteInfoBean;
import com.selvero.xyxpos.dms.bean.ota.OtaUpdateBean;
import com.selvero.xyxpos.dms.retrofit.http.RetrofitFactory;
import com.selvero.xyxpos.dms.retrofit.http.bean.BaseEntity;
import com.selvero.xyxpos.dms.retrofit.http.function.SYApiFunction;
import com.selvero.xyxpos.dms.retrofit.utils.BaseHttpUtil;
import com.selvero.xyxpos.dms.util.LibAppUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * @description: 通用请求工具类
 */
public class CommonHttpUtil {

    private static final String TAG = "CommonHttpUtil";

    /**
     * 设备登录
     *
     * @return
     */
    public static Observable<String> deviceLogin() {
        // The serial is read when this method is called, not at subscription, and the map goes out
        // as query parameters of a POST; the result is a plain String, so it does not fit a
        // BaseObserver.
        Map<String, Object> map = new HashMap<>();
        String serialNo = LibAppUtils.getSn();
        map.put("mobile", serialNo);
        map.put("grant_type", "mobile");
        map.put("scope", "server");
        return RetrofitFactory.create(SYApiFunction.class).deviceLogin(map)
                .compose(BaseHttpUtil.setThread());
    }

    /**
     * 远程控制状态更新
     *
     * @param id     上报的ID
     * @param status 结果状态
     * @return
     */
    public static Observable<BaseEntity<String>> updateDeviceRemoteControlStatus(String id, RemoteStatus status) {
        // The body becomes {"id": id, "state": status.getValue()}; the raw Map takes both values
        // untyped.
        Map paramMap = new HashMap();
        paramMap.put("id", id);
        paramMap.put("state", status.getValue());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                JSON.toJSONString(paramMap));
        return RetrofitFactory.create(SYApiFunction.class)
                .updateDeviceRemoteControlStatus(requestBody)
                .compose(BaseHttpUtil.setThread());
    }


    /**
     * 设备权限上报。
     * 设备权限上报需要上送服务器自动分配的id。
     *
     * @param deviceInfo
     * @return
     */
    public static Observable<BaseEntity<String>> reportDevicePermission(final Map<String, Object> deviceInfo) {
        // defer moves the provider lookup and body building to subscription time, on whatever
        // thread subscribes, and repeats them on every resubscription.
        return Observable.defer(new Callable<ObservableSource<? extends BaseEntity<String>>>() {
            @Override
            public ObservableSource<? extends BaseEntity<String>> call() throws Exception {
                // A fresh map is filled, so the caller's deviceInfo is never modified; a null
                // deviceInfo leaves only the optional id.
                Map<String, Object> reportParams = new HashMap<>();
                if (null != deviceInfo) {
                    reportParams.putAll(deviceInfo);
                }
                // 此方法要在子线程下调用，
                String serverId = DeviceRegistrationProviderHelper.getAssignedDeviceId(DMSApplication.instance, LibAppUtils.getSn());
                // With an empty id the key is left out rather than sent as an empty value; a
                // non-empty id such as 7 is added as "id".
                if (serverId.length() > 0) {
                    reportParams.put("id", serverId);
                }
                // Logs only whether an id exists, not the id itself.
                Log.i(TAG, "设备权限上报 hasAssignedId=" + (serverId.length() > 0));
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                        JSON.toJSONString(reportParams));
                return RetrofitFactory.create(SYApiFunction.class)
                        .reportDevicePermission(requestBody);
            }
        }).compose(BaseHttpUtil.setThread());
    }

    /**
     * 设备的权限列表。
     *
     * @return
     */
    public static Observable<BaseEntity<DeviceInfoBean>> getDevicePermissionList() {
        // Deferred so the Retrofit proxy is created at subscription time, and again on each
        // resubscription.
        return Observable.defer(new Callable<ObservableSource<BaseEntity<DeviceInfoBean>>>() {
            @Override
            public ObservableSource<BaseEntity<DeviceInfoBean>> call() throws Exception {
                return RetrofitFactory.create(SYApiFunction.class).getDevicePermissionList();
            }
        }).compose(BaseHttpUtil.setThread());
    }

    /**
     * 日志上传后需要调用该接口上传Url以便服务器收集到日志
     */
    public static Observable<BaseEntity<String>> logReport(String url) {
        // By default fastjson leaves out null map values, so a null url produces the body {}.
        Map paramMap = new HashMap();
        paramMap.put("url", url);
        String requestBodyStr = JSON.toJSONString(paramMap);
        // The log records only whether a non-blank URL was given, never the URL.
        Log.i(TAG, "日志URL上报请求 urlConfigured=" + (url != null && !url.trim().isEmpty()));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                requestBodyStr);
        return RetrofitFactory.create(SYApiFunction.class).reportLogUrl(requestBody)
                .compose(BaseHttpUtil.setThread());
    }

    /**
     * 设备状态上报
     *
     * @param map
     * @return
     */
    public static Observable<BaseEntity<String>> reportDeviceInfo(Map<String, Object> map) {
        // The caller's map is serialized as it is, with no fields added.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                JSON.toJSONString(map));
        return RetrofitFactory.create(SYApiFunction.class).reportDeviceInfo(requestBody)
                .compose(BaseHttpUtil.setThread());
    }


    /**
     * 周边如打印机、副屏等设备信息上报接口。
     * 初始情况上报所有外设。改变时调用 {@link #updateExtraDeviceInfo(PrinterReportBean)}.
     *
     * @param peripherals
     * @return
     */
    public static Observable<BaseEntity<String>> reportExtraDeviceInfoList(List<PrinterReportBean> peripherals) {
        // The whole list goes out as one JSON array in a single request.
        String jsonStr = JSON.toJSONString(peripherals);
        // Logs -1 for a null list, which keeps it distinct from an empty list.
        Log.i(TAG, "外设列表HTTP上报请求 size=" + (peripherals == null ? -1 : peripherals.size()));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                jsonStr);
        return RetrofitFactory.create(SYApiFunction.class).reportPeripheralsInfo(requestBody)
                .compose(BaseHttpUtil.setThread());
    }

    /**
     * 周边如打印机、副屏等设备信息更新接口。
     * 更新外设接口，是指更新一个设备。
     *
     * @param peripheral
     * @return
     */
    public static Observable<BaseEntity<String>> updateExtraDeviceInfo(PrinterReportBean peripheral) {
        // Only the one changed peripheral is serialized, unlike the full list sent by
        // reportExtraDeviceInfoList.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                JSON.toJSONString(peripheral));
        return RetrofitFactory.create(SYApiFunction.class).updateExtraDeviceInfo(requestBody)
                .compose(BaseHttpUtil.setThread());
    }


    /**
     * 应用列表上报。
     *
     * @param appInfoList
     * @return
     */
    public static Observable<BaseEntity<String>> reportAPPList(List<AppInfo> appInfoList) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                JSON.toJSONString(appInfoList));
        return RetrofitFactory.create(SYApiFunction.class).reportAppInfo(requestBody)
                .compose(BaseHttpUtil.setThread());
    }

    /**
     * 固件升级之无需接口，仅更新升级状态
     *
     * @param id    更新的ID
     * @param state 结果状态
     * @return
     */
    public static Observable<BaseEntity<String>> reportFirmwareUpdateStatus(String id, String state) {
        // id and state travel as URL path segments rather than in a body, so Retrofit encodes them
        // into the path.
        return RetrofitFactory.create(SYApiFunction.class).updateFirmwareRecord(id, state)
                .compose(BaseHttpUtil.setThread());
    }

    /**
     * 获取固件升级信息
     *
     * @return
     */
    public static Observable<BaseEntity<OtaUpdateBean>> getFirmVersionUpdateInfo(String id) {
        return RetrofitFactory.create(SYApiFunction.class).getFirmwareById(id)
                .compose(BaseHttpUtil.setThread());
    }

    /**
     * 获取应用信息
     *
     * @return
     */
    public static Observable<BaseEntity<AppRemoteInfoBean>> getAppInfoById(String appId) {
        // The endpoint returns a raw ResponseBody, and the map step turns it into a BaseEntity
        // before the thread transformer is applied; an exception thrown while parsing reaches the
        // subscriber's onError.
        return RetrofitFactory.create(SYApiFunction.class).getAppInfoById(appId)
                .map(CommonHttpUtil::parseAppInfoByIdResponse)
                .compose(BaseHttpUtil.setThread());
    }

    private static BaseEntity<AppRemoteInfoBean> parseAppInfoByIdResponse(ResponseBody responseBody) throws Exception {
        // A null body becomes an error rather than an empty entity.
        if (responseBody == null) {
            throw new IllegalStateException("应用详情接口响应为空");
        }
        // string() reads the whole body into memory and consumes it, so the body can be read only
        // once.
        JSONObject root = JSON.parseObject(responseBody.string());
        if (root == null) {
            throw new IllegalStateException("应用详情接口响应解析失败");
        }
        BaseEntity<AppRemoteInfoBean> baseEntity = new BaseEntity<>();
        Object codeValue = root.get("code");
        // code is kept only when fastjson parsed it as an Integer; a string such as "200", a
        // decimal, a Long too large for int, or a missing key all become Integer.MIN_VALUE instead
        // of throwing.
        baseEntity.setCode(codeValue instanceof Integer ? root.getInteger("code") : Integer.MIN_VALUE);
        baseEntity.setMsg(root.getString("msg"));
        // The Value getters turn a missing ok into false and a missing total into 0.
        baseEntity.setOk(root.getBooleanValue("ok"));
        baseEntity.setTotal(root.getIntValue("total"));

        // A missing or null data field leaves data unset, so onSuccess can receive a null payload.
        JSONObject dataObject = root.getJSONObject("data");
        if (dataObject != null) {
            baseEntity.setData(dataObject.toJavaObject(AppRemoteInfoBean.class));
        }
        return baseEntity;
    }

    /**
     * 查询控制接口情况
     *
     * @return
     */
    public static Observable<BaseEntity<String>> getRecentAction(String action) {
        // action is placed in the URL path.
        return RetrofitFactory.create(SYApiFunction.class).getRecentAction(action).compose(BaseHttpUtil.setThread());
    }

    /**
     * 下载APK（使用完整URL）
     *
     * @param apkUrl APK的完整URL（例如：https://example.com/app.apk）
     * @return 响应内容
     */
    public static Observable<ResponseBody> downloadApk(String apkUrl) {
        // @Url overrides the base URL, so apkUrl must be absolute. The response is delivered as its
        // raw bytes, so the package stays intact.
        return RetrofitFactory.create(SYApiFunction.class).downloadApk(apkUrl)
                .compose(BaseHttpUtil.setThread());
    }

}
