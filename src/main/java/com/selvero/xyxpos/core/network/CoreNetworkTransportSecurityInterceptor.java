/*
 * Checks each outgoing request in two steps. First, a non-HTTPS URL is refused when cleartext is
 * off. Second, its scheme, host and port are compared with the base URL, and Authorization is
 * removed when they differ.
 */
package com.selvero.xyxpos.core.network;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A network interceptor, so it sees every hop, redirects included: it refuses cleartext HTTP unless
 * allowed, and keeps the Authorization header off any origin other than the base URL's.
 */
public final class CoreNetworkTransportSecurityInterceptor implements Interceptor {
    private final boolean allowCleartext;
    private final HttpUrl baseUrl;
    private final boolean stripForeignAuthorization;

    public CoreNetworkTransportSecurityInterceptor(boolean allowCleartext, String baseUrl,
                                                   boolean stripForeignAuthorization) {
        this.allowCleartext = allowCleartext;
        // HttpUrl.parse returns null for an unparsable base URL. Then nothing is same-origin, and
        // the header is stripped from every request.
        this.baseUrl = baseUrl == null ? null : HttpUrl.parse(baseUrl.trim());
        this.stripForeignAuthorization = stripForeignAuthorization;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        if (!url.isHttps() && !allowCleartext) {
            // Thrown as an IOException, so the call fails the way a network error would.
            throw new IOException("Cleartext HTTP refused: " + url.host());
        }
        boolean sameOrigin = baseUrl != null && baseUrl.scheme().equals(url.scheme())
                && baseUrl.host().equals(url.host()) && baseUrl.port() == url.port();
        if (stripForeignAuthorization && !sameOrigin && request.header("Authorization") != null) {
            request = request.newBuilder().removeHeader("Authorization").build();
        }
        return chain.proceed(request);
    }
}
