/*
 * Decides whether a failed MQTT operation is worth retrying by walking the throwable and its cause
 * chain. A permanent exception type or reason code anywhere in the chain vetoes retry at once.
 * Otherwise retry is allowed only if some link is a listed transient MQTT code or an IOException.
 * MAX_ATTEMPTS and DELAY_MILLIS are not used here.
 */
package com.selvero.xyxpos.dms.mqtt;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.eclipse.paho.client.mqttv3.MqttException;

final class DmsMqttRetryPolicy {
    static final int MAX_ATTEMPTS = 5;

    static final long DELAY_MILLIS = 3000L;

    private DmsMqttRetryPolicy() {
    }

    static boolean canRetry(Throwable throwable) {
        // An identity-based set ends the walk if a cause chain loops, because add returns false
        // for a throwable already visited.
        Set<Throwable> causes = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean transientFailure = false;
        for (Throwable current = throwable; current != null && causes.add(current); current = current.getCause()) {
            if (current instanceof IllegalArgumentException
                    || current instanceof SecurityException
                    || current instanceof SSLException) {
                return false;
            }
            // A code in neither list leaves transientFailure unchanged, so a lone MqttException
            // with an unlisted code gives false.
            if (current instanceof MqttException) {
                switch (((MqttException) current).getReasonCode()) {
                    // MQTT reason codes that will not succeed on retry
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 128:
                    case 32105:
                    case 32106:
                    case 32108:
                    case 32111:
                        return false;
                    // MQTT reason codes treated as transient
                    case 3:
                    case 32000:
                    case 32001:
                    case 32002:
                    case 32102:
                    case 32103:
                    case 32104:
                    case 32109:
                    case 32110:
                    case 32202:
                        transientFailure = true;
                        break;
                    default:
                        break;
                }
            } else if (current instanceof IOException) {
                transientFailure = true;
            }
        }
        // Example: an IOException caused by an SSLException returns false, because the veto is
        // reached at the second link. A null throwable returns false.
        return transientFailure;
    }
}
