package com.selvero.xyxpos.core.network;

import java.util.Locale;

/** The Authorization header value of the device token. */
public final class CoreAuthorization {
    private static final String BEARER = "Bearer ";

    private CoreAuthorization() {
    }

    /** "" for no token; a value already in Bearer form (any case) as it is; else "Bearer " + token. */
    public static String normalizeBearer(String token) {
        String value = token == null ? "" : token.trim();
        if (value.isEmpty() || value.toLowerCase(Locale.ROOT).startsWith("bearer ")) {
            return value;
        }
        return BEARER + value;
    }
}
