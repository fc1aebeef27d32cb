/*
 * Decides which OSS credential form to use: rejects a blank access key id or secret, and chooses
 * STS token credentials only when a non-blank security token is given.
 */
package com.selvero.xyxpos.dms.oss;

final class OssCredentialPolicy {

    private OssCredentialPolicy() {
    }

    static boolean usesSts(String accessKeyId, String accessKeySecret, String securityToken) {
        if (isBlank(accessKeyId) || isBlank(accessKeySecret)) {
            throw new IllegalArgumentException("OSS access key configuration is missing");
        }
        return !isBlank(securityToken);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
