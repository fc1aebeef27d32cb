package com.selvero.xyxpos.dms.util;

import com.selvero.xyxpos.dms.permission.DmsAuthorizationLauncher;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Only the id from the latest begin() is current. Starting a new request supersedes the previous
 * one.
 */
public final class ScreenCaptureRequestGate {
    private static final AtomicReference<String> CURRENT = new AtomicReference<>();

    private ScreenCaptureRequestGate() {
    }

    public static String begin() {
        String requestId = UUID.randomUUID().toString();
        CURRENT.set(requestId);
        return requestId;
    }

    public static boolean isCurrent(String requestId) {
        return requestId != null && requestId.equals(CURRENT.get());
    }

    public static void clear(String requestId) {
        if (requestId != null) {
            // Only an equal id is cleared, so a newer request stays when an older id is cleared.
            // The authorization for the given id is cancelled either way.
            CURRENT.updateAndGet(current -> requestId.equals(current) ? null : current);
            DmsAuthorizationLauncher.cancel("screenshot:" + requestId);
        }
    }
}
