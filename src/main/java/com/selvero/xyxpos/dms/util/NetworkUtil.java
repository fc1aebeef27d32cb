/*
 * Gathers network details for display: DNS servers, interface IPv4 addresses, the wlan0 MAC, DHCP
 * gateway and mask, Wi-Fi SSID and band, carrier name and a network-type label. Values come from
 * several sources: the getprop shell command, NetworkInterface enumeration, sysfs files, and the
 * ConnectivityManager, WifiManager and TelephonyManager services. Whether the device is connected,
 * and over which transport, is read from the shared CoreConnectivityMonitor state rather than
 * queried here. Most methods catch their own exceptions and fall back to an empty string, null,
 * "N/A" or "unknown", so callers must handle these placeholders rather than exceptions. All
 * members are static.
 */
package com.selvero.xyxpos.dms.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.selvero.xyxpos.core.network.CoreConnectivityMonitor;
import com.selvero.xyxpos.core.network.CoreConnectivityState;
import com.selvero.xyxpos.dms.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * 网络工具类
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    /**
     * Fallback returned by getCarrierName and by the mobile-type lookups when nothing matches or
     * an exception is thrown.
     */
    private static final String UNKNOWN = "unknown";
    
    private static boolean isInitSupportWifi;
    /**
     * Starts true and nothing in this class reassigns it, so isSupportWifi() always returns true.
     */
    private static boolean isSupportWifi = true;

    /**
     * Interface names usable as the interfaceType argument of getIpAddress, getLocalGATE and
     * getLocalMask, or as the argument of getEthStatusFile.
     */
    public static final String eth0 = "eth0";
    public static final String eth1 = "eth1";

    // IPv4 地址匹配
    private static final String ipRegex = "(2(5[0-5]{1}|[0-4]\\d{1})|[0-1]?\\d{1,2})(\\.(2(5[0-5]{1}|[0-4]\\d{1})|[0-1]?\\d{1,2})){3}";

    /** 仅通过命令获取本机的DNS服务器，获取不到为空 */
    private static String[] getDnsFromCmd() {
        LineNumberReader reader;
        LinkedList<String> dns = new LinkedList<String>();
        InputStream input;
        Process process = null;
        try {
            // getprop with no argument prints every system property, one per line, in the form
            // [name]: [value].
            process = Runtime.getRuntime().exec("getprop");
            input = process.getInputStream();
            reader = new LineNumberReader(new InputStreamReader(input));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines without the "]: [" separator, such as the continuation of a value that
                // spans several lines, are skipped.
                int split = line.indexOf("]: [");
                if (split == -1) {
                    continue;
                }

                String property = line.substring(1, split);
                String value = line.substring(split + 4, line.length() - 1);

                // Any property whose name ends in .dns or .dns1 to .dns4 counts, whatever its
                // prefix, so several interfaces may contribute entries and duplicates are kept.
                if (property.endsWith(".dns") || property.endsWith(".dns1")
                        || property.endsWith(".dns2")
                        || property.endsWith(".dns3")
                        || property.endsWith(".dns4")) {
                    // Normalises the value to the address's text form. A value that is not a
                    // literal address is resolved as a host name, and a failed lookup throws into
                    // the catch, which ends the scan but keeps the entries already found.
                    InetAddress ip = InetAddress.getByName(value);
                    if (ip == null) {
                        continue;
                    }
                    value = ip.getHostAddress();
                    if (value == null || value.length() == 0) {
                        continue;
                    }
                    dns.add(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ends the process and closes its pipes.
            if (process != null) process.destroy();
        }

        // Returns an empty array, never null, so callers can test the length alone.
        return dns.isEmpty() ? new String[0] : dns.toArray(new String[dns
                .size()]);
    }

    public static String getDnsFromIp(Context context) {
        String[] dns = getDnsFromCmd();
        if (dns == null || dns.length == 0) {
            dns = getDnsFromConnectionManager(context);
        }
        // Addresses are separated by commas.
        StringBuffer dnStr = new StringBuffer();
        if (dns != null) {
            for (int i = 0; i < dns.length; i++) {
                if (i > 0) dnStr.append(',');
                dnStr.append(dns[i]);

            }
        }
        return dnStr.toString();
    }

    private static String[] getDnsFromConnectionManager(Context context) {
        LinkedList<String> dns = new LinkedList<String>();
        if (context == null) return new String[0];
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return new String[0];
        }

        // Collects DNS servers from every network whose legacy type equals the active network's
        // type, so two Wi-Fi networks would both contribute. With no active network the result is
        // empty.
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            Network[] networks = connectivity.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivity.getNetworkInfo(network);
                if (networkInfo != null
                        && networkInfo.getType() == activeNetInfo.getType()) {
                    LinkProperties linkProperties = connectivity.getLinkProperties(network);
                    // Null once the network has gone since it was listed.
                    if (linkProperties == null) continue;
                    List<InetAddress> dnsServers = linkProperties.getDnsServers();
                    for (InetAddress inetAddress : dnsServers) {
                        dns.add(inetAddress.getHostAddress());
                    }
                }
            }
        }
        return dns.isEmpty() ? new String[0] : dns.toArray(new String[dns
                .size()]);
    }

    /**
     * 获取本机的 wlan0 mac 地址、eth/wlan 的 ip 地址及是否存在 wlan 接口
     * @return [mac 地址, ip 地址（多个以换行分隔）, 存在 wlan 时为 "true"]
     */
    public static String[] getWifiMac() {
        // wlanPresent stays an empty string, not "false", when no interface name contains wlan.
        String wlanPresent="";
        String wlan0Mac = "";
        String ethAndWlanIp = "";
        try {
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            while (networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();

                // Substring match, so wlan0, wlan1 and similar names all count.
                if (network.getName().contains("wlan")) {
                    wlanPresent = "true";
                }

                //判断是否是wlan或者eth
                if (network.getName().contains("eth") || network.getName().contains("wlan")) {
                    //赋值ip
                    String ip = NetworkUtil.decodeIpAddress(network);
                    if (!TextUtils.isEmpty(ip)) {
                        if (!TextUtils.isEmpty(ethAndWlanIp)) {
                            ethAndWlanIp = ethAndWlanIp + "\n";
                        }
                        ethAndWlanIp = ethAndWlanIp+ip;
                    }
                }

                // Only the exact name wlan0 triggers the MAC read, which comes from the sysfs file
                // rather than from the interface object.
                if (network.getName().equals("wlan0")) {
                    wlan0Mac = getMacAddress();
                }

            }
        }catch (Exception e) {
            // An exception ends the scan but keeps what was gathered so far; an empty MAC or IP
            // then becomes "N/A".
            e.printStackTrace();
        }
        return new String[]{TextUtils.isEmpty(wlan0Mac) ? "N/A" : wlan0Mac,
                TextUtils.isEmpty(ethAndWlanIp) ? "N/A" : ethAndWlanIp,wlanPresent};
    }
    /**
     * Reads the whole file into a string, 1024 chars per read, using FileReader's default charset.
     * IOExceptions propagate to the caller.
     */
    public static String loadFileAsString(String filePath) throws IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    public static String getMacAddress() {
        String macSerial = null;

        try {
            // The sysfs address file holds the 17-character MAC followed by a newline, so only the
            // first 17 characters are kept. For example, aa:bb:cc:dd:ee:ff becomes
            // AA:BB:CC:DD:EE:FF. The method returns null if the file can't be read.
            macSerial = loadFileAsString("/sys/class/net/wlan0/address").toUpperCase().substring(0, 17);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }

    /**
     * Returns the first IPv4 address of the interface in dotted form, or null if it has none. IPv6
     * addresses are passed over.
     */
    public static String decodeIpAddress(NetworkInterface network) {
        if (network.getInetAddresses() == null) {
            return null;
        }
        Enumeration<InetAddress> addresses = network.getInetAddresses();
        while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            if (address instanceof Inet4Address) {
                byte[] bytes = address.getAddress();
                String ip = "";
                for (int i = 0; i < bytes.length; i++) {
                    // Java bytes are signed, so octets above 127 arrive negative. XOR with
                    // 0xFFFFFF00 clears the sign-extended upper bits: byte -64 (0xFFFFFFC0 as an
                    // int) becomes 0xC0, which is 192, and Math.abs leaves it unchanged.
                    if (bytes[i] < 0) {
                        ip = ip + Math.abs(bytes[i] ^ 0xFFFFFF00);
                    } else {
                        ip = ip + bytes[i];
                    }
                    if (i != bytes.length - 1) {
                        ip = ip + ".";
                    }
                }
                return ip;
            }
        }
        return null;
    }

    /**
     * 获取本机的ip地址
     * @param interfaceType 接口类型 wlan0、eth0等
     * @return 本机的ip地址
     */
    public static String getIpAddress(String interfaceType) {
        // ip stays null when no matching interface has a non-loopback IPv4 address. Only a null
        // interface list gives an empty string instead.
        String ip = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en == null) {
                return "";
            }
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                // Matches by name containment, so "eth" matches both eth0 and eth1. The break
                // leaves only the inner loop, so an address from a later matching interface
                // overwrites one found on an earlier interface.
                if (intf.getName().contains(interfaceType)) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (inetAddress instanceof Inet6Address) {
                            continue;
                        }
                        //需要过滤loop返回地址
                        if (!"127.0.0.1".equals(inetAddress.getHostAddress())) {
                            ip = inetAddress.getHostAddress();
                            break;
                        }
                    }
                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * 获取以太网网关
     * @param interfaceType 接口类型 wlan0、eth0等
     */
    public static String getLocalGATE(String interfaceType) {
        Process process = null;
        BufferedReader reader = null;
        try {
            // Reads the DHCP gateway property for the interface, e.g. getprop dhcp.eth0.gateway.
            // The first output line is returned, and an IOException leads to null.
            process = Runtime.getRuntime().exec("getprop dhcp." +interfaceType+ ".gateway");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return reader.readLine();
        } catch (IOException e) {

        } finally {
            try {

                reader.close();

            } catch (IOException e) {

            }
            process.destroy();
        }

        return null;

    }

    /**
     * 获取以太网掩码
     * @param interfaceType 接口类型 wlan0、eth0等
     */
    public static String getLocalMask(String interfaceType) {
        Process process = null;
        BufferedReader reader = null;
        try {
            // Same pattern as getLocalGATE, using the dhcp.<interface>.mask property instead.
            process = Runtime.getRuntime().exec("getprop dhcp." + interfaceType +".mask");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return reader.readLine();
        } catch (IOException e) {

        } finally {
            try {

                reader.close();

            } catch (IOException e) {

            }
            process.destroy();
        }

        return null;

    }

    public static String getEthStatusFile(String eth) {
        // Builds only the path, e.g. eth0 gives /sys/class/net/eth0/carrier; reading that file is
        // left to the caller.
        return TextUtils.concat("/sys/class/net/", eth, "/carrier").toString();
    }

    /**
     * 获取网络类型
     * @param context 上下文
     */
    public static String getNetworkType(Context context) {
        // Takes the current value of the shared connectivity monitor instead of querying the
        // system. A null connected flag counts as disconnected because of Boolean.TRUE.equals.
        CoreConnectivityState state = CoreConnectivityMonitor.INSTANCE.getState().getValue();
        if (!Boolean.TRUE.equals(state.getConnected())) {
            return context.getString(R.string.dms_network_type_none);
        }
        // Wi-Fi is returned as a fixed string, while the other labels come from resources and so
        // follow the device language. Mobile delegates to getMobileNetworkTypeName.
        switch (state.getTransport()) {
            case WIFI:
                return "WiFi";
            case ETHERNET:
                return context.getString(R.string.dms_network_type_ethernet);
            case MOBILE:
                return getMobileNetworkTypeName(context);
            default:
                return context.getString(R.string.dms_network_type_other);
        }
    }
    
    /**
     * 获取WiFi SSID
     */
    public static String getWiFiSSID(Context context) {
        try {
            // Any exception, including one from a missing WifiManager, is logged and gives an
            // empty string; so do a null connection info and a null SSID.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String ssid = wifiInfo.getSSID();
                // 去除引号（如果有的话）
                if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                return ssid != null ? ssid : "";
            }
        } catch (Exception e) {
            Log.e(TAG, "获取WiFi SSID失败", e);
        }
        return "";
    }
    
    /**
     * 获取WiFi频段
     */
    public static String getWiFiFrequencyBand(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // getFrequency is in MHz: 2437 gives "2.4G" and 5180 gives "5G". Anything outside
                // both ranges, such as a 6 GHz channel at 5955, falls through to an empty string.
                int frequency = wifiInfo.getFrequency();
                // 2.4GHz: 2400-2500 MHz
                // 5GHz: 5100-5900 MHz
                if (frequency >= 2400 && frequency <= 2500) {
                    return "2.4G";
                } else if (frequency >= 5100 && frequency <= 5900) {
                    return "5G";
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取WiFi频段失败", e);
        }
        return "";
    }
    
    /**
     * 获取运营商名称
     */
    public static String getCarrierName(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator display name wins when it is non-empty; the MCC+MNC table is only a
            // fallback.
            String operatorName = telephonyManager.getNetworkOperatorName();
            if (operatorName != null && !operatorName.isEmpty()) {
                return operatorName;
            }
            
            // 如果无法获取，尝试通过MCC+MNC判断
            String operator = telephonyManager.getNetworkOperator();
            // The first three digits are the MCC and the rest the MNC. For example, "46001" splits
            // into 460 and 01 and hits the second branch. A three-digit MNC such as 011 matches no
            // entry and ends in UNKNOWN.
            if (operator != null && operator.length() >= 5) {
                String mcc = operator.substring(0, 3);
                String mnc = operator.substring(3);
                
                // 中国移动
                if (mcc.equals("460") && (mnc.equals("00") || mnc.equals("02") 
                    || mnc.equals("07"))) {
                    return "中国移动";
                }
                // 中国联通
                if (mcc.equals("460") && (mnc.equals("01") 
                    || mnc.equals("06") || mnc.equals("09"))) {
                    return "中国联通";
                }
                // 中国电信
                if (mcc.equals("460") && (mnc.equals("03") 
                    || mnc.equals("05") || mnc.equals("11"))) {
                    return "中国电信";
                }
                // 中国广电
                if (mcc.equals("460") && mnc.equals("20")) {
                    return "中国广电";
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取运营商名称失败", e);
        }
        return UNKNOWN;
    }
    
    /**
     * 获取移动网络类型名称（2G、3G、4G、5G）
     */
    private static String getMobileNetworkTypeName(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            
            // 优先按数据网络类型判断5G
            if (telephonyManager.getDataNetworkType() == TelephonyManager.NETWORK_TYPE_NR) {
                return "5G";
            }
            
            // Types not listed get the resource label for an unknown mobile network. Exceptions
            // from the telephony calls are logged and give UNKNOWN instead.
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                default:
                    return context.getString(R.string.dms_network_type_unknown_mobile);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取移动网络类型失败", e);
        }
        return UNKNOWN;
    }
    
    /**
     * 获取移动网络类型名称（2G、3G、4G）
     */
    private static String getMobileNetworkTypeNameLegacy(Context context) {
        // Same mapping but with no NR check. EVDO_B, HSPAP and EHRPD are not listed here, so they
        // get the unknown-mobile label rather than 3G.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                default:
                    return context.getString(R.string.dms_network_type_unknown_mobile);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取移动网络类型失败", e);
        }
        return UNKNOWN;
    }
    
    /**
     * 检查网络是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        // The context argument is not consulted. The result mirrors the shared monitor's connected
        // flag, with null treated as false.
        return Boolean.TRUE.equals(CoreConnectivityMonitor.INSTANCE.getState().getValue().getConnected());
    }

    public static boolean isSupportWifi() {

        return isSupportWifi;
    }
}
