package com.selvero.xyxpos.dms.shadow;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric, InetAddresses.isNumericAddress answers true for every host name, so code that keeps
 * IP literals apart from names (the OSS SDK's endpoint check) refuses every host. Registered for all tests
 * in robolectric.properties: an IPv4 dotted quad or an IPv6 literal (a name never holds ':') is numeric.
 */
@Implements(InetAddresses.class)
public class ShadowInetAddresses {
    @Implementation
    protected static boolean isNumericAddress(String address) {
        return address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.contains(":");
    }
}
