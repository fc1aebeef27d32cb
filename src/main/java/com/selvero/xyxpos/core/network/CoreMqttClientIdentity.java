package com.selvero.xyxpos.core.network;

import java.util.UUID;

/** MQTT client ids: one per device, from a prefix and the device SN. */
public final class CoreMqttClientIdentity {
    private static final String PROCESS_ID = UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    private CoreMqttClientIdentity() {
    }

    /**
     * prefix_SN with characters outside [A-Za-z0-9_-] replaced by '_'; without an SN, an id unique to
     * this process, so that two devices never share one.
     */
    public static String createClientId(String prefix, String deviceSn) {
        String sn = deviceSn == null ? "" : deviceSn.trim();
        return (prefix + "_" + (sn.isEmpty() ? PROCESS_ID : sn)).replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
