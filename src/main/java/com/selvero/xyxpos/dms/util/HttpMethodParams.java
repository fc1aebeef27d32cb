/*
 * Holds string constants for the device-management HTTP client, grouped by feature into nested
 * interfaces. Method entries give endpoint paths or full addresses, Key entries give field names,
 * and Value entries give fixed parameter values. Interface fields are implicitly public static
 * final, so callers read them by qualified name, such as
 * HttpMethodParams.Login.Method.DEVICE_LOGIN, without creating anything. Paths under Login and
 * Device have no host and no leading slash, while every Update entry is a complete https address,
 * so only the former need a base address joined in front.
 */
package com.selvero.xyxpos.dms.util;

public interface HttpMethodParams {
    interface Login{
        //获取登录token   "/admin/oauth2/token";
        interface Method{
            /**
             * The inline note above shows this path with a leading slash, but the constant has
             * none, so any base address it is appended to must supply the separating slash itself.
             */
            String DEVICE_LOGIN = "admin/oauth2/token";
        }
        /**
         * GRANT_TYPE and SCOPE have matching fixed values in Value below, while MOBILE has none
         * there, so its value has to come from the caller.
         */
        interface Key{
            String GRANT_TYPE = "grant_type";
            String MOBILE = "mobile";
            String SCOPE = "scope";
        }
        interface Value{
            String GRANT_TYPE_VALUE = "mobile";
            String SCOPE_VALUE = "server";
        }
    }
    /**固件更新地址，参数主要从URL中获取*/
    interface Update {
        /**
         * Each channel interface declares the same field name UPDATE_URL, so a channel is chosen
         * by which nested interface the code references rather than by a lookup.
         */
        interface Channel{
            interface GTV_ID {
                String UPDATE_URL = "https://oss.vendor.example/device/channel/GTV_ID/config/upgrade_device";
            }
            interface DUV {
                String UPDATE_URL = "https://osstest.vendor.example/device/channel/DUV/config/upgrade_device";
            }
            interface OUV{
                String UPDATE_URL = "https://oss.vendor.example/device/channel/OUV/config/upgrade_device";
            }
        }

        /**
         * Host names here differ only in letter case from some channel hosts; host names are
         * case-insensitive, so that difference alone does not change the server reached.
         */
        interface Method {

            String UPDATE_DEFAULT_URL =  "https://ossTest.vendor.example/device/dev/update/config/upgrade_device";

            String UPDATE_DOMESTIC_DEV_URL = "https://ossTest.vendor.example/device/dev/update/config/upgrade_device";

            String UPDATE_ABROAD_DIST_URL = "https://oss.vendor.example/device/dist/update/config/upgrade_device";
        }
    }

    /**参数KEY*/
    interface PublicKey {

        /**
         * Parameter names shared across several endpoints, including the paging pair pageNum and
         * pageSize.
         */
        String ID = "id";
        String SN = "sn";
        String DEVICE_SN = "deviceSn";
        String DEVICE_ID = "deviceId";
        String STORE_ID = "storeId";
        String STATE = "state";
        String STATUS = "status";
        String PAGE_NO = "pageNum";
        String PAGE_NUM = "pageNum";
        String PAGE_SIZE = "pageSize";
    }
    /**设备信息上报接口*/
    interface Device{
        /**
         * Entries containing braces, such as {action}, {appId}, {id} and {state}, are templates,
         * and the caller must replace each placeholder before sending, or the literal braces end
         * up in the request path.
         */
        interface Method{
            /**设备基本信息回显 id*/
            String GET_DEVICE_INFO_PERMISSION = "admin/rest/de/deviceInfo";
            /**上报设备基本信息*/
            String REPORT_DEVICE_INFO_PERMISSION = "admin/rest/de/deviceReport";
            /**上报设备状态信息*/
            String REPORT_DEVICE_INFO = "admin/rest/de/deviceStatusReport";
            /**上报App列表信息*/
            String REPORT_APP_INFO = "admin/rest/de/appReport";
            /**App更新接口*/
            String GET_RECENT_ACTION = "admin/rest/de/lastEvent/{action}";
            String GET_APP_INFO_BY_ID = "admin/rest/de/appInfo/{appId}";

            /**上报日志链接接口 logUr*/
            String REPORT_LOG_URL = "admin/rest/de/logReport";
            /**上报配件信息*/
            String REPORT_EXTRA_DEVICE_LIST = "admin/rest/de/deviceAccessoriesReport";
            /**设备远程控制状态接口*/
            String UPDATE_DEVICE_REMOTE_CONTROL_STATUS =  "admin/rest/de/updateRemoteOperation";

            /**查询固件升级信息*/
            String GET_FIRMWARE_BY_ID = "admin/rest/de/recordInfo/{id}";
            /**修改固件升级结果*/
            String UPDATE_FIRMWARE_RECORD = "admin/rest/de/updateRecordInfo/{id}/{state}";

            /**更新配件信息接口*/
            String UPDATE_EXTRA_DEVICE = "admin/rest/de/deviceAccessoriesUpdate";

            /**获取rustDesk配置*/
            String GET_RUSTDESK_CONFIG = "admin/rest/rustdesk/config";
        }
        interface Value{

        }
        /**
         * Payload field names: the remote-prefixed entries describe remote-control features and
         * device info, and the STATUS_ entries are the fields of a device status report.
         */
        interface Key{

            /**第一次上传信息后，下发出来的*/
            String REMOTE_FACTORY_RESET = "remoteFactoryReset";
            String REMOTE_RESTART = "remoteRestart";
            String REMOTE_SHUT_DOWN = "remoteShutdown";
            String REMOTE_APP = "remoteApp";
            String REMOTE_SCREEN_SHOT = "remoteScreenShot";
            String REMOTE_LOG = "remoteLog";
            String REMOTE_SOUND_INTENSITY = "remoteSoundIntensity";
            /**
             * Its value is the bare word status, the same string as PublicKey.STATUS, so putting
             * both into one map would let one overwrite the other.
             */
            String REMOTE_CONTROL_STATUS = "status";

            String REMOTE_OPERATION = "remoteOperation";//下行的

            String FIRMWARE_VERSION = "firmwareVersion";
            String SYSTEM_VERSION = "systemVersion";
            String PRODUCT_MODEL = "productModel";

            //获取日志成功
            String REPORT_URL_LOG = "url";




            String ETHERNET_MAC = "ethernetMac";
            String BLUETOOTH_BD_ADDRESS = "bluetoothBdAddr";
            String WIFI_MAC = "wiFiMac";
            String IMEI = "imei";
            /**-设备屏幕个数*/
            String  SCREEN_COUNT = "screenCount";
            /**
             * 上传设备状态参数key
             * */
            String STATUS_MOBILE_DATA = "mobileData";
            String STATUS_BLUE_TOOTH_NAME = "bluetooth";
            String STATUS_BATTERY_CAPACITY = "batteryCapacity";
            /**-设备网络的名称，比如WIFI名称*/
            String STATUS_NETWORK_NAME = "network";
            /**-设备网络的信号强度值*/
            String STATUS_NETWORK_VALUE = "networkValue";
            /**-设备信息中上报设备亮度*/
            String STATUS_LUMINANCE =  "luminance";
            /**-设备设备信息中上报媒介音*/
            String STATUS_MEDIA_VOLUME = "mediaVolume";
            /**-设备设备信息中上报通知音*/
            String STATUS_NOTIFICATION_VOLUME = "notificationVolume";
            /**-设备信息中的存储使用率和可用率*/
            String STATUS_STORAGE = "storage";
            /**-设备信息中的存储使用率和可用率*/

            String  STATUS_STORAGE_USE = "storageUse";
            /**-设备信息中的内存使用和总大小*/
            String STATUS_MEMORY_USE = "memoryUse";
            /**-设备信息中的内存使用和总大小*/
            String  STATUS_MEMORY = "memory";
            String STATUS_ETHERNET =  "ethernet";
            /**点餐链接*/
            String STATUS_CATERING_LINK = "cateringLink";





            /**配件信息*/
            String REMOTE_ACCESSORIES_INFO = "remoteAccessoriesInfo";
            String REMOTE_DEVICE_INFO = "remoteDeviceInfo";

        }
    }
}
