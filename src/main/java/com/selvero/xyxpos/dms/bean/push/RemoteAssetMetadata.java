/*
 * Checks the url, sha256 and size entries of a parsed JSON asset description and throws
 * IllegalArgumentException whose message names the first failing key path; it returns normally
 * only when all three pass.
 */
package com.selvero.xyxpos.dms.bean.push;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

public final class RemoteAssetMetadata {
    private RemoteAssetMetadata() {}

    public static void validate(final JSONObject asset, final long maxBytes) {
        final Object rawUrl = asset.get("url");
        require(rawUrl instanceof String && ((String) rawUrl).length() <= 2048, "asset.url");
        try {
            final URI uri = new URI((String) rawUrl);
            // Accepts only an https URL with a non-empty host, no user info and no fragment;
            // getPort returns -1 when no port is given.
            require("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty()
                    && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                    && (uri.getPort() == -1 || (uri.getPort() > 0 && uri.getPort() <= 65535)), "asset.url");
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("asset.url", ex);
        }
        final Object hash = asset.get("sha256");
        require(hash instanceof String && ((String) hash).matches("[0-9a-fA-F]{64}"), "asset.sha256");
        final Object size = asset.get("size");
        // Only Integer or Long pass, so a decimal such as 1.5 or a string such as "1024" is
        // rejected before the cast.
        require(size instanceof Integer || size instanceof Long, "asset.size");
        final long bytes = ((Number) size).longValue();
        require(bytes > 0 && bytes <= maxBytes, "asset.size");
    }

    private static void require(final boolean condition, final String keyPath) {
        if (!condition) {
            throw new IllegalArgumentException(keyPath);
        }
    }
}
