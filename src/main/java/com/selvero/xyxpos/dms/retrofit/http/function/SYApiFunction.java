package com.selvero.xyxpos.dms.retrofit.http.function;

import com.selvero.xyxpos.dms.bean.DeviceInfoBean;
import com.selvero.xyxpos.dms.bean.ota.OtaUpdateBean;
import com.selvero.xyxpos.dms.retrofit.http.bean.BaseEntity;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * <p> 数源项目的Api接口
 *
 */
public interface SYApiFunction {
    /**
     * 设备登录验证
     *
     * @param map data
     * @return BaseEntity
     */
    @POST("admin/oauth2/token")
    Observable<String> deviceLogin(@QueryMap Map<String, Object> map);

    /**
     * 同步执行获取Token
     *
     * @param map data
     * @return BaseEntity
     */
    @POST("admin/oauth2/token")
    Call<String> reGetToken(@QueryMap Map<String, Object> map);

    /**
     * 设备权限上报。
     *
     * @param reqBody data
     * @return BaseEntity
     */
    @PUT("admin/rest/de/deviceReport")
    Observable<BaseEntity<String>> reportDevicePermission(@Body RequestBody reqBody);

    /**
     * 获取设备权限列表
     *
     * @return BaseEntity
     */
    @GET("admin/rest/de/deviceInfo")
    Observable<BaseEntity<DeviceInfoBean>> getDevicePermissionList();

    /**
     * 设备状态上报
     *
     * @param reqBody data
     * @return BaseEntity 无Data
     */
    @POST("admin/rest/de/deviceStatusReport")
    Observable<BaseEntity<String>> reportDeviceInfo(@Body RequestBody reqBody);

    /**
     * 周边如打印机、副屏等设备信息上报接口。
     *
     * @param reqBody data
     * @return BaseEntity 无Data
     */
    @POST("admin/rest/de/deviceAccessoriesReport")
    Observable<BaseEntity<String>> reportPeripheralsInfo(@Body RequestBody reqBody);

    /**
     * 周边如打印机、副屏等设备信息更新接口。
     *
     * @param reqBody data
     * @return
     */
    @PUT("admin/rest/de/deviceAccessoriesUpdate")
    Observable<BaseEntity<String>> updateExtraDeviceInfo(@Body RequestBody reqBody);


    /**
     * 日志上传后需要调用该接口上传Url以便服务器收集到日志
     * @param reqBody
     * @return
     */
    @POST("admin/rest/de/logReport")
    Observable<BaseEntity<String>> reportLogUrl(@Body RequestBody reqBody);

    /**
     * 远程控制状态更新
     *
     * @param reqBody data
     * @return BaseEntity 无Data
     */
    @PUT("admin/rest/de/updateRemoteOperation")
    Observable<BaseEntity<String>> updateDeviceRemoteControlStatus(@Body RequestBody reqBody);

    /**
     * 应用列表上报。
     *
     * @param reqBody data
     * @return BaseEntity 无Data
     */
    @POST("admin/rest/de/appReport")
    Observable<BaseEntity<String>> reportAppInfo(@Body RequestBody reqBody);

    /**
     * 固件升级之无需接口，仅更新升级状态
     *
     * @return BaseEntity 无Data
     */
    @GET("admin/rest/de/updateRecordInfo/{id}/{state}")
    Observable<BaseEntity<String>> updateFirmwareRecord(@Path("id") String id, @Path("state") String state);

    /**
     * 获取固件升级信息
     *
     * @return BaseEntity.data 参照接口文档
     */
    @GET("admin/rest/de/recordInfo/{id}")
    Observable<BaseEntity<OtaUpdateBean>> getFirmwareById(@Path("id") String id);

    /**
     * 获取应用信息
     *
     * @return BaseEntity.data 参照接口文档
     */
    @GET("admin/rest/de/appInfo/{appId}")
    Observable<ResponseBody> getAppInfoById(@Path("appId") String appId);

    /**
     * 获取最近操作事件状态
     * @return
     */
    @GET("admin/rest/de/lastEvent/{action}")
    Observable<BaseEntity<String>> getRecentAction(@Path("action") String action);

    /**
     * 获取RustDesk配置信息
     *
     * @return 配置信息
     */
    @GET("admin/rest/rustdesk/config")
    Observable<String> getRustDeskConfig();

    /**
     * 下载APK（使用完整URL）
     *
     * @param url APK的完整URL
     * @return 响应内容（原始字节）
     */
    @GET
    Observable<ResponseBody> downloadApk(@Url String url);

}
