/*
 * Holds three firmware policy flags, with REGULAR as the all-false fallback. parse() returns
 * REGULAR at once unless the caller is platform-signed. Otherwise it requires exactly four keys,
 * version "1" and a package that equals the host package, and builds a policy with managed set to
 * true. Any failure throws IOException instead of falling back.
 */
package com.selvero.xyxpos.dms.firmware;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Firmware policy values parsed from a strict properties file.
 */
public final class DmsFirmwarePolicy {

    public static final DmsFirmwarePolicy REGULAR = new DmsFirmwarePolicy(false, false, false);

    public final boolean managed;
    public final boolean remoteMaintenanceDefault;
    public final boolean unattendedRemoteControl;

    private DmsFirmwarePolicy(boolean managed, boolean remoteMaintenanceDefault,
                              boolean unattendedRemoteControl) {
        this.managed = managed;
        this.remoteMaintenanceDefault = remoteMaintenanceDefault;
        this.unattendedRemoteControl = unattendedRemoteControl;
    }

    /**
     * hostPackage must not be null on the platform-signed path, because equals is called on it.
     * The reader is not closed here, so the caller owns it.
     */
    public static DmsFirmwarePolicy parse(Reader reader, String hostPackage, boolean platformSigned)
            throws IOException {
        if (!platformSigned) {
            return REGULAR;
        }
        Properties properties = new Properties();
        properties.load(reader);
        Set<String> keys = new HashSet<>(Arrays.asList(
                "version", "package", "remoteMaintenanceDefault", "unattendedRemoteControl"));
        // Checks set equality, so a missing key and an extra key are both rejected. For example,
        // adding "debug=true" fails the whole file.
        if (!keys.equals(properties.stringPropertyNames())) {
            throw new IOException("固件策略字段缺失或包含未知字段: " + properties);
        }
        // The version is compared as text, so "1.0" or " 1" is rejected.
        if (!"1".equals(properties.getProperty("version"))
                || !hostPackage.equals(properties.getProperty("package"))) {
            throw new IOException("固件策略版本或宿主包名不匹配: " + properties);
        }
        return new DmsFirmwarePolicy(
                true,
                bool(properties, "remoteMaintenanceDefault"),
                bool(properties, "unattendedRemoteControl"));
    }

    private static boolean bool(Properties properties, String name) throws IOException {
        String value = properties.getProperty(name);
        // Stricter than Boolean.parseBoolean: "TRUE" or "yes" throw here, even though parseBoolean
        // would read "TRUE" as true.
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new IOException("固件策略布尔值非法: " + name + "=" + value);
        }
        return Boolean.parseBoolean(value);
    }
}
