/*
 * Checks the URL guards of CoreTransportSecurityPolicy case by case. requireSecureHttpUrl and
 * requireSecureMqttUrl take a flag that, when true, lets cleartext through, as the localhost http
 * and tcp cases show. requireRemoteHttpUrl refuses local names and IP literals. An accepted URL
 * comes back trimmed, and a refusal surfaces as IllegalArgumentException.
 */
package com.selvero.xyxpos.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** https only, remote hosts judged by name, MQTT over ssl; cleartext only where the caller allows it. */
public class CoreTransportSecurityPolicyTest {
    @Test
    public void acceptsSecureUrlsToNamedRemoteHosts() {
        // The surrounding spaces are dropped, and the two guards chain because each returns the
        // URL it accepted.
        assertEquals("https://dms.vendor.example/api/",
                CoreTransportSecurityPolicy.requireRemoteHttpUrl(
                        CoreTransportSecurityPolicy.requireSecureHttpUrl(" https://dms.vendor.example/api/ ", false)));
        assertEquals("https://dms-stub.test:8443/x", CoreTransportSecurityPolicy.requireRemoteHttpUrl("https://dms-stub.test:8443/x"));
        assertEquals("http://localhost:9999/", CoreTransportSecurityPolicy.requireSecureHttpUrl("http://localhost:9999/", true));
        assertEquals("ssl://broker.vendor.example:8883", CoreTransportSecurityPolicy.requireSecureMqttUrl("ssl://broker.vendor.example:8883", false));
        assertEquals("mqtts://broker.vendor.example", CoreTransportSecurityPolicy.requireSecureMqttUrl("mqtts://broker.vendor.example", false));
        // With the flag true, the MQTT guard accepts cleartext tcp even to an IP literal.
        assertEquals("tcp://203.0.113.10:1883", CoreTransportSecurityPolicy.requireSecureMqttUrl("tcp://203.0.113.10:1883", true));
    }

    @Test
    public void refusesCleartextMissingHostsAndOtherSchemes() {
        // Refused with the flag off: cleartext http, another scheme, an empty host, empty and null
        // input, and a host with a space.
        for (String url : new String[]{"http://dms.vendor.example/", "ftp://dms.vendor.example/", "https:///api", "", null, "https://a b/"}) {
            refused(() -> CoreTransportSecurityPolicy.requireSecureHttpUrl(url, false), url);
        }
        // The MQTT guard also refuses https, so it does not take the HTTP schemes.
        for (String url : new String[]{"tcp://broker.vendor.example:1883", "ws://broker.vendor.example", "https://broker.vendor.example"}) {
            refused(() -> CoreTransportSecurityPolicy.requireSecureMqttUrl(url, false), url);
        }
    }

    @Test
    public void refusesLocalHostsAndIpLiteralsWithoutLookingThemUp() {
        // Covers localhost in any case, with a trailing dot and as a parent domain; loopback and
        // private IPv4; bracketed IPv6; the integer and hex short forms of an IPv4 address; and a
        // single-label name.
        for (String url : new String[]{"https://localhost/", "https://LOCALHOST./", "https://api.localhost/", "https://127.0.0.1/",
                "https://192.168.4.52:8096/", "https://10.0.2.2/", "https://[::1]/", "https://2130706433/",
                "https://0x7f.1/", "https://printer/"}) {
            refused(() -> CoreTransportSecurityPolicy.requireRemoteHttpUrl(url), url);
        }
    }

    /**
     * Fails the test if the check returns normally. Any exception other than
     * IllegalArgumentException propagates and fails it too.
     */
    private static void refused(Runnable check, String url) {
        try {
            check.run();
            fail("accepted " + url);
        } catch (IllegalArgumentException expected) {
            // refused, as it should be
        }
    }
}
