package com.selvero.xyxpos.core.network;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Transport rules for server addresses, each refusing with IllegalArgumentException and otherwise
 * returning the trimmed URL. HTTP goes over https (http only when cleartext is allowed), MQTT over
 * ssl:// or mqtts:// (tcp:// only when cleartext is allowed). A remote host is judged by its name
 * alone, with no DNS lookup, so the check is safe on any thread: it is a dotted domain name, not
 * localhost and not an IP literal.
 */
public final class CoreTransportSecurityPolicy {
    private CoreTransportSecurityPolicy() {
    }

    public static String requireSecureHttpUrl(String url, boolean allowCleartext) {
        return require(url, allowCleartext ? new String[]{"https", "http"} : new String[]{"https"});
    }

    public static String requireRemoteHttpUrl(String url) {
        String value = require(url, new String[]{"https", "http"});
        String host = host(value).toLowerCase(Locale.ROOT);
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        int lastDot = host.lastIndexOf('.');
        String topLabel = host.substring(lastDot + 1);
        // IPv6 literals hold ':'; an all-numeric or hex top label is an IPv4 literal in some form.
        if (lastDot <= 0 || host.indexOf(':') >= 0 || host.equals("localhost") || host.endsWith(".localhost")
                || topLabel.matches("[0-9]+|0x[0-9a-f]*")) {
            throw new IllegalArgumentException("Host is not a remote host name: " + host);
        }
        return value;
    }

    public static String requireSecureMqttUrl(String url, boolean allowCleartext) {
        return require(url, allowCleartext ? new String[]{"ssl", "mqtts", "tcp"} : new String[]{"ssl", "mqtts"});
    }

    private static String require(String url, String[] schemes) {
        String value = url == null ? "" : url.trim();
        String scheme;
        try {
            scheme = new URI(value).getScheme();
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException("Invalid URL: " + value, invalid);
        }
        for (String allowed : schemes) {
            if (allowed.equalsIgnoreCase(scheme)) {
                host(value);
                return value;
            }
        }
        throw new IllegalArgumentException("Scheme not allowed: " + scheme);
    }

    private static String host(String value) {
        try {
            String host = new URI(value).getHost();
            if (host == null || host.isEmpty()) {
                throw new IllegalArgumentException("URL has no host: " + value);
            }
            return host;
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException("Invalid URL: " + value, invalid);
        }
    }
}
