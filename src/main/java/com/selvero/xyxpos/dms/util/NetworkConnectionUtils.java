/*
 * Describes network connectivity for display in two ways. getNetworkStates queries
 * ConnectivityManager per transport and returns one status string each for Wi-Fi, Ethernet and
 * mobile. getCurrentConnectedNetworkType reads the current value held by CoreConnectivityMonitor
 * and maps it to a single label.
 */
package com.selvero.xyxpos.dms.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selvero.xyxpos.core.network.CoreConnectivityMonitor;
import com.selvero.xyxpos.core.network.CoreConnectivityState;

import java.util.ArrayList;
import java.util.List;

public class NetworkConnectionUtils {

    /**
     * The list always has three entries in fixed order: Wi-Fi (the SSID when connected), Ethernet,
     * then SIM. Callers can therefore read them by position.
     */
    public static List<String> getNetworkStates(Context context) {
        List<String> networkStates = new ArrayList<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The SSID is taken from WifiManager's current connection info, which is only
            // consulted once ConnectivityManager reports Wi-Fi as connected.
            networkStates.add(wifiInfo.getSSID());
        } else {
            networkStates.add("Wi - Fi未连接");
        }

        NetworkInfo ethernetNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if (ethernetNetworkInfo != null && ethernetNetworkInfo.isConnected()) {
            networkStates.add("ETHERNET PORT CONNECTED");
        } else {
            networkStates.add("ETHERNET PORT DISCONNECTED");
        }

        NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
            networkStates.add("SIM CARD CONNECTED");
        } else {
            networkStates.add("SIM CARD DISCONNECTED");
        }

        return networkStates;
    }

    public static String getCurrentConnectedNetworkType(Context context) {
        // Reads the latest value held by the monitor instead of querying the system, so the result
        // is only as current as the monitor's last update.
        CoreConnectivityState state = CoreConnectivityMonitor.INSTANCE.getState().getValue();

        // A null connected flag means the state is not known yet, which is reported separately
        // from a confirmed disconnect.
        if (state.getConnected() == null) {
            return "UNKNOWN";
        }
        if (!Boolean.TRUE.equals(state.getConnected())) {
            return "NOT CONNECTED";
        }
        // Transports other than Wi-Fi, Ethernet and mobile fall to the default and are reported as
        // not connected even though the flag is true.
        switch (state.getTransport()) {
            case WIFI:
                return "Wi - Fi";
            case ETHERNET:
                return "ETHERNET";
            case MOBILE:
                return "MOBILE NETWORK";
            default:
                return "NOT CONNECTED";
        }
    }
}
