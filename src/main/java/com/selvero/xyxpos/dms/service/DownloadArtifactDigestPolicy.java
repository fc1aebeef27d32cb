package com.selvero.xyxpos.dms.service;

final class DownloadArtifactDigestPolicy {
    private DownloadArtifactDigestPolicy() {
    }

    /**
     * Accepts SHA-256 (64 hex) in any case, ignoring surrounding whitespace; MD5, whose collisions
     * can be made, and null are rejected.
     */
    static boolean acceptsFirmwareDigest(String digest) {
        return isSha256(digest);
    }

    static boolean isMd5(String digest) {
        return digest != null && digest.trim().matches("(?i)^[0-9a-f]{32}$");
    }

    static boolean isSha256(String digest) {
        return digest != null && digest.trim().matches("(?i)^[0-9a-f]{64}$");
    }
}
