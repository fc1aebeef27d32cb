/*
 * Reads the device's Ethernet, WLAN and Bluetooth MAC addresses, plus an IMEI-style identifier, a
 * firmware version and an Android version string, by trying a fixed chain of sources per value and
 * taking the first one that passes validation. The sources are network interfaces, sysfs address
 * files, system properties read through reflection, secure settings and platform APIs. Every
 * helper turns a failure into an empty string instead of throwing, so each chain simply moves on
 * to its next source. MAC results are validated by isValidMac and upper-cased by normalizeMac,
 * while the other identifiers are filtered by isValidIdentifier. When nothing qualifies, the MAC
 * getters return DEFAULT_MAC and the identifier getters return UNKNOWN.
 */
package com.selvero.xyxpos.dms.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MacAddressUtils {
    private static final String TAG = "MacAddressUtils";
    /**
     * Fallback returned by every public MAC getter when all sources fail; isValidMac rejects it
     * too, so a source that reports exactly this value is skipped rather than accepted.
     */
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";
    /**
     * Fallback for IMEI, firmware and Android version; isValidIdentifier rejects it
     * case-insensitively, so a property that literally holds "unknown" never counts as a result.
     */
    private static final String UNKNOWN = "unknown";

    /**
     * Sources are tried in order: the eth0 interface, four sysfs address files, eleven boot or
     * persist properties, then any interface whose name starts with eth, en, usb or rndis. The
     * first valid value wins and comes back upper-cased.
     */
    public static String getEthernetMacAddress() {
        // Matches only an interface named exactly eth0 (case-insensitive); if that interface has
        // no hardware address, the result is "" and the chain continues.
        String mac = getMacAddressFromNetworkInterface("eth0");
        if (isValidMac(mac)) {
            return mac;
        }

        mac = getFirstValidMacFromFiles(
                "/sys/class/net/eth0/address",
                "/sys/class/net/eth1/address",
                "/sys/class/net/en0/address",
                "/sys/class/net/usb0/address"
        );
        if (isValidMac(mac)) {
            return mac;
        }

        mac = getFirstValidMacFromProperties(
                "ro.boot.ethaddr",
                "ro.boot.eth_mac",
                "ro.boot.macaddr",
                "ro.vendor.boot.ethaddr",
                "ro.vendor.boot.macaddr",
                "persist.sys.eth_mac",
                "persist.sys.ethernet_mac",
                "persist.vendor.eth_mac",
                "persist.vendor.ethernet_mac",
                "vendor.ethernet.mac",
                "sys.ethernet.mac"
        );
        if (isValidMac(mac)) {
            return mac;
        }

        // Broadest scan, kept last; for example an interface named rndis0 qualifies through the
        // "rndis" prefix.
        mac = getFirstValidMacFromNetworkInterfaces("eth", "en", "usb", "rndis");
        if (isValidMac(mac)) {
            return mac;
        }
        return DEFAULT_MAC;
    }

    /**
     * Order is sysfs files for wlan0 then wlan1, the wlan0 interface, the wifi_mac_address secure
     * setting, eight properties, then any interface prefixed wlan or wifi.
     */
    public static String getWlanMacAddress(Context context) {
        String mac = getFirstValidMacFromFiles("/sys/class/net/wlan0/address", "/sys/class/net/wlan1/address");
        if (isValidMac(mac)) {
            return mac;
        }

        mac = getWlanMacAddressFromNetworkInterface();
        if (isValidMac(mac)) {
            return mac;
        }

        // Unlike the other sources, the settings value is returned exactly as stored, without
        // trimming or upper-casing; isValidMac only checks a normalized copy.
        mac = getWlanMacAddressFromSettings(context);
        if (isValidMac(mac)) {
            return mac;
        }

        mac = getFirstValidMacFromProperties(
                "wifi.interface.mac",
                "persist.sys.wifi_mac",
                "persist.vendor.wifi_mac",
                "persist.vendor.wifi_mac_addr",
                "ro.boot.wifimacaddr",
                "ro.boot.wifimac",
                "ro.boot.wlanmacaddr",
                "ro.boot.wlanmac"
        );
        if (isValidMac(mac)) {
            return mac;
        }

        mac = getFirstValidMacFromNetworkInterfaces("wlan", "wifi");
        if (isValidMac(mac)) {
            return mac;
        }
        return DEFAULT_MAC;
    }

    /**
     * Order is seven address properties, then properties that point to an address, then the hci0
     * sysfs node, and finally the adapter itself on releases before Android 12.
     */
    public static String getBluetoothMacAddress() {
        String mac = getFirstValidMacFromProperties(
                "persist.service.bdroid.bdaddr",
                "persist.vendor.service.bdroid.bdaddr",
                "persist.vendor.bt_mac",
                "persist.vendor.bluetooth.address",
                "persist.bluetooth.bdaddr",
                "bluetooth.bdaddr",
                "ro.boot.btmacaddr"
        );
        if (isValidMac(mac)) {
            return mac;
        }

        // Each of these keys may hold either the address itself or a file path to read it from;
        // see getBluetoothMacAddressFromPropertyPath.
        mac = getBluetoothMacAddressFromPropertyPath("ro.bt.bdaddr_path", "persist.bluetooth.bdaddr_path");
        if (isValidMac(mac)) {
            return mac;
        }

        mac = getBluetoothMacAddressFromProc();
        if (isValidMac(mac)) {
            return mac;
        }

        try {
            // Android 12+ 上只依赖系统属性与节点读取，不调用BluetoothAdapter.getAddress。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.d(TAG, "Android 12+ 跳过 BluetoothAdapter.getAddress，优先使用系统属性和节点读取蓝牙地址");
                return DEFAULT_MAC;
            }

            // getAddress is looked up and invoked reflectively, so any failure, including an
            // exception thrown by the call and wrapped by Method.invoke, reaches the catch below
            // and yields DEFAULT_MAC.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                Method getAddressMethod = adapter.getClass().getMethod("getAddress");
                String address = (String) getAddressMethod.invoke(adapter);
                if (isValidMac(address)) {
                    return normalizeMac(address);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "获取蓝牙MAC失败: " + e.getMessage());
        }
        return DEFAULT_MAC;
    }

    /**
     * Checks only the hci0 controller; returns "" rather than DEFAULT_MAC so the caller can fall
     * through to its next source.
     */
    private static String getBluetoothMacAddressFromProc() {
        String mac = getFirstValidMacFromFiles("/sys/class/bluetooth/hci0/address");
        if (isValidMac(mac)) {
            return mac;
        }
        return "";
    }

    /**
     * Telephony is queried as getImei(0), then getImei(), both only on API 26 and up, then
     * getDeviceId(). Each call is guarded on its own so one exception does not skip the rest.
     * After that come five properties, then ANDROID_ID, and finally UNKNOWN.
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String imei = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        imei = telephonyManager.getImei(0);
                    } catch (Exception e) {
                        Log.w(TAG, "getImei(0) failed: " + e.getMessage());
                    }
                    // Placeholders such as "0" or fifteen zeros count as missing here, which is
                    // what moves the chain on to the next call.
                    if (!isValidIdentifier(imei)) {
                        try {
                            imei = telephonyManager.getImei();
                        } catch (Exception e) {
                            Log.w(TAG, "getImei() failed: " + e.getMessage());
                        }
                    }
                }
                if (!isValidIdentifier(imei)) {
                    try {
                        imei = telephonyManager.getDeviceId();
                    } catch (Exception e) {
                        Log.w(TAG, "getDeviceId() failed: " + e.getMessage());
                    }
                }
                if (isValidIdentifier(imei)) {
                    return imei;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取IMEI失败", e);
        }

        // 回退：从系统属性中读取IMEI。
        String imei = getFirstValidIdentifierFromProperties(
                "ril.gsm.imei",
                "persist.radio.imei",
                "persist.sys.imei",
                "ro.ril.oem.imei",
                "vendor.gsm.imei"
        );
        if (isValidIdentifier(imei)) {
            return imei;
        }

        // ANDROID_ID is not an IMEI, so callers can receive either kind of identifier from this
        // method.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return isValidIdentifier(androidId) ? androidId : UNKNOWN;
    }

    /**
     * Dedicated firmware-version properties are checked before the build incremental properties,
     * so a vendor firmware string takes precedence whenever one is set.
     */
    public static String getFirmwareVersion(Context context) {
        String version = getFirstValidVersionFromProperties(
                "ro.fw.version",
                "ro.firmware.version",
                "ro.vendor.firmware.version",
                "ro.product.firmware.version",
                "persist.sys.firmware.version",
                "persist.vendor.firmware.version",
                "vendor.firmware.version",
                "sys.firmware.version",
                "ro.build.version.incremental",
                "ro.system.build.version.incremental",
                "ro.vendor.build.version.incremental"
        );
        return isValidIdentifier(version) ? version : UNKNOWN;
    }

    /**
     * Prefers the release properties over Build.VERSION.RELEASE and prefixes the result, so "13"
     * becomes "Android 13".
     */
    public static String getAndroidVersion() {
        String version = getFirstValidVersionFromProperties(
                "ro.build.version.release",
                "ro.system.build.version.release",
                "ro.vendor.build.version.release"
        );
        if (isValidIdentifier(version)) {
            return formatAndroidVersion(version);
        }
        if (isValidIdentifier(Build.VERSION.RELEASE)) {
            return formatAndroidVersion(Build.VERSION.RELEASE);
        }
        return UNKNOWN;
    }

    /**
     * The prefix test ignores case, so "android 14" is returned unchanged rather than becoming
     * "Android android 14".
     */
    private static String formatAndroidVersion(String version) {
        String normalized = version == null ? "" : version.trim();
        if (normalized.toLowerCase(Locale.US).startsWith("android ")) {
            return normalized;
        }
        return "Android " + normalized;
    }

    private static String getWlanMacAddressFromSettings(Context context) {
        try {
            String macFromSettings = Settings.Secure.getString(
                    context.getContentResolver(),
                    "wifi_mac_address"
            );
            if (TextUtils.isEmpty(macFromSettings)) {
                return "";
            }
            return macFromSettings;
        } catch (Exception e) {
            Log.d(TAG, "通过Settings获取WLAN MAC失败: " + e.getMessage());
        }
        return "";
    }

    private static String getWlanMacAddressFromNetworkInterface() {
        return getMacAddressFromNetworkInterface("wlan0");
    }

    /**
     * Returns on the first name match even when that interface has no hardware address, in which
     * case the result is "".
     */
    private static String getMacAddressFromNetworkInterface(String name) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.getName() != null && intf.getName().equalsIgnoreCase(name)) {
                    return formatHardwareAddress(intf.getHardwareAddress());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "通过NetworkInterface获取MAC失败: " + name + ", " + e.getMessage());
        }
        return "";
    }

    /**
     * Interfaces are visited in enumeration order and loopback ones are skipped. Names are
     * lower-cased before the prefix test, so "Eth0" matches "eth", but this only works because the
     * prefixes passed in are lower-case.
     */
    private static String getFirstValidMacFromNetworkInterfaces(String... namePrefixes) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                String name = intf.getName();
                if (TextUtils.isEmpty(name) || intf.isLoopback()) {
                    continue;
                }

                String lowerName = name.toLowerCase(Locale.US);
                for (String prefix : namePrefixes) {
                    if (lowerName.startsWith(prefix)) {
                        String mac = formatHardwareAddress(intf.getHardwareAddress());
                        if (isValidMac(mac)) {
                            return mac;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "遍历网络接口获取MAC失败: " + e.getMessage());
        }
        return "";
    }

    /**
     * Each byte is OR-ed with 0x100 so its hex string is always three digits, and characters 1 to
     * 2 are kept. For example 0x0A gives "10a", which yields "0a", and -1 gives "1ff", which
     * yields "ff". Six bytes need 17 characters, which matches the capacity length*3-1.
     */
    private static String formatHardwareAddress(byte[] hardwareAddress) {
        if (hardwareAddress == null || hardwareAddress.length == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder(hardwareAddress.length * 3 - 1);
        for (byte b : hardwareAddress) {
            if (result.length() > 0) {
                result.append(':');
            }
            result.append(Integer.toHexString((b & 0xFF) | 0x100), 1, 3);
        }
        return normalizeMac(result.toString());
    }

    /**
     * Only the trimmed first line is used; a file whose content is not a colon-separated MAC gives
     * "".
     */
    private static String getMacAddressFromFile(String path) {
        String mac = readFirstLine(path);
        if (isValidMac(mac)) {
            return normalizeMac(mac);
        }
        return "";
    }

    private static String getFirstValidMacFromFiles(String... paths) {
        for (String path : paths) {
            String mac = getMacAddressFromFile(path);
            if (isValidMac(mac)) {
                return mac;
            }
        }
        return "";
    }

    /**
     * A missing or unreadable file, which is common under /sys, is reported as "" instead of an
     * exception. The try-with-resources closes the reader on both paths.
     */
    private static String readFirstLine(String path) {
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            }
        } catch (IOException ignored) {
            return "";
        }
    }

    private static String getFirstValidMacFromProperties(String... keys) {
        for (String key : keys) {
            String value = getSystemProperty(key);
            if (isValidMac(value)) {
                return normalizeMac(value);
            }
        }
        return "";
    }

    /**
     * A value that already validates as a MAC is used directly. An empty value is skipped, and
     * anything else is treated as a path and read.
     */
    private static String getBluetoothMacAddressFromPropertyPath(String... pathKeys) {
        for (String pathKey : pathKeys) {
            String path = getSystemProperty(pathKey);
            if (isValidMac(path)) {
                return normalizeMac(path);
            }
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            String mac = getMacAddressFromFile(path);
            if (isValidMac(mac)) {
                return mac;
            }
        }
        return "";
    }

    /**
     * Values are split on commas, semicolons and whitespace, and the first acceptable part is
     * returned; for example "0;123456" skips "0" and returns "123456".
     */
    private static String getFirstValidIdentifierFromProperties(String... keys) {
        for (String key : keys) {
            String value = getSystemProperty(key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            String[] parts = value.split("[,;\\s]+");
            for (String part : parts) {
                if (isValidIdentifier(part)) {
                    return part.trim();
                }
            }
        }
        return "";
    }

    /**
     * Reuses isValidIdentifier, so version properties set to "0", "null" or "unknown" are skipped
     * just like missing ones.
     */
    private static String getFirstValidVersionFromProperties(String... keys) {
        for (String key : keys) {
            String value = getSystemProperty(key);
            if (isValidIdentifier(value)) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Calls the hidden SystemProperties.get(key, "") through reflection. A missing class or
     * method, or a failed invoke, is logged at debug level and returns "", as does a null result.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class, String.class);
            String value = (String) getMethod.invoke(null, key, "");
            if (value == null) {
                return "";
            }
            return value.trim();
        } catch (Exception e) {
            Log.d(TAG, "读取系统属性失败: " + key + ", " + e.getMessage());
            return "";
        }
    }

    /**
     * Requires six colon-separated hex pairs, so "aa:bb:cc:dd:ee:ff" passes while dash-separated
     * or 12-digit forms fail. The all-zero, all-FF and DEFAULT_MAC values are rejected explicitly.
     */
    private static boolean isValidMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }

        String normalized = normalizeMac(mac);
        return normalized.matches("(?i)^([0-9a-f]{2}:){5}[0-9a-f]{2}$")
                && !DEFAULT_MAC.equalsIgnoreCase(normalized)
                && !"00:00:00:00:00:00".equalsIgnoreCase(normalized)
                && !"FF:FF:FF:FF:FF:FF".equalsIgnoreCase(normalized);
    }

    private static String normalizeMac(String mac) {
        if (mac == null) {
            return "";
        }
        return mac.trim().toUpperCase(Locale.US);
    }

    /**
     * Treats empty values, "unknown", "unknow", "null" (all case-insensitive), "0" and a
     * fifteen-zero string as absent.
     */
    private static boolean isValidIdentifier(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String normalized = value.trim();
        return !UNKNOWN.equalsIgnoreCase(normalized)
                && !"unknow".equalsIgnoreCase(normalized)
                && !"null".equalsIgnoreCase(normalized)
                && !"0".equals(normalized)
                && !"000000000000000".equals(normalized);
    }
}
