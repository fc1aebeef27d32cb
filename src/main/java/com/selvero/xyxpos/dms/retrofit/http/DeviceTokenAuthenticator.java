/*
 * OkHttp authenticator that replays a rejected request once with a fresh device token.
 * authenticate skips other origins and the login path. It stops if the request already carries the
 * retry tag or if an earlier response in the chain was 401, 412 or 424. Otherwise, under the
 * instance lock, it reuses a token another thread already refreshed or calls the refresher and
 * stores the result.
 */
package com.selvero.xyxpos.dms.retrofit.http;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/** DMS device-token 授权器；每个Retrofit请求只允许一次串行刷新和一次重放。 */
public final class DeviceTokenAuthenticator implements Authenticator {
    public interface TokenStore { String get(); void set(String token); }
    public interface Refresher { String refresh() throws IOException; }

    private static final class RetryTag {}
    private static final RetryTag RETRIED = new RetryTag();

    private final TokenStore store;
    private final Refresher refresher;
    private final HttpUrl origin;
    private final String loginPath;

    public DeviceTokenAuthenticator(TokenStore store, Refresher refresher,
                                    HttpUrl origin, String loginPath) {
        this.store = store;
        this.refresher = refresher;
        this.origin = origin;
        this.loginPath = loginPath;
    }

    /**
     * Origins match on scheme, host and port only; paths are ignored, and null on either side
     * never matches.
     */
    public static boolean sameOrigin(HttpUrl left, HttpUrl right) {
        return left != null && right != null && left.scheme().equals(right.scheme())
                && left.host().equals(right.host()) && left.port() == right.port();
    }

    public boolean matchesOrigin(HttpUrl url) { return sameOrigin(origin, url); }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        if (!sameOrigin(origin, response.request().url()) || response.request().url()
                .encodedPath().endsWith(loginPath)) return null;
        if (responseTriedTag(response)) return null;
        synchronized (this) {
            String current = store.get();
            String rejected = response.request().header("Authorization");
            String next = current;
            // If the stored token differs from the one the server rejected, another thread has
            // already refreshed it and it is reused without a new login, so concurrent rejections
            // share one refresh.
            if (current == null || current.isEmpty() || current.equals(rejected)) {
                next = refresher.refresh();
                if (next == null || next.isEmpty()) return null;
                store.set(next);
            }
            // The tag marks the replay so that a second rejection returns null instead of looping.
            return response.request().newBuilder().tag(RetryTag.class, RETRIED)
                    .header("Authorization", next).build();
        }
    }

    private static boolean responseTriedTag(Response response) {
        if (response.request().tag(RetryTag.class) != null) return true;
        for (Response prior = response.priorResponse(); prior != null; prior = prior.priorResponse()) {
            if (prior.code() == 401 || prior.code() == 412 || prior.code() == 424) return true;
        }
        return false;
    }
}
