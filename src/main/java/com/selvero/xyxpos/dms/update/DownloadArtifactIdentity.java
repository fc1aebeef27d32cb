/*
 * Builds a fixed-length identity string for a download request by feeding seven request and
 * firmware fields, each length-prefixed, into SHA-256 and returning the digest as lowercase hex.
 */
package com.selvero.xyxpos.dms.update;

import com.selvero.xyxpos.dms.bean.DownloadReportBean;
import com.selvero.xyxpos.dms.bean.ota.OtaUpdateBean;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 下载消息中会改变本地文件、设备状态或包身份含义的字段摘要。 */
public final class DownloadArtifactIdentity {

    private DownloadArtifactIdentity() {}

    /**
     * Requires a non-null bean, info list and firmware store, and otherwise throws
     * IllegalArgumentException. Fields are always appended in the same order, so equal field
     * values give the same 64-character key. A null field hashes the same as an empty string.
     */
    public static String key(DownloadReportBean bean) {
        if (bean == null || bean.infoListDTO == null || bean.infoListDTO.getFirmwareStore() == null) {
            throw new IllegalArgumentException("下载信息为空");
        }
        OtaUpdateBean.FirmwareStoreDTO store = bean.infoListDTO.getFirmwareStore();
        StringBuilder input = new StringBuilder();
        part(input, bean.downloadType);
        part(input, store.getFile());
        part(input, store.getVersion());
        part(input, store.getSize());
        part(input, store.getSign());
        part(input, bean.expectedPackageName);
        part(input, bean.expectedVersionCode);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(input.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder(64);
            for (byte item : digest) {
                // Each byte yields two hex digits, high nibble first. The mask drops the sign bits
                // added when the byte is promoted to int, so byte 0xA3 becomes "a3".
                value.append(Character.forDigit((item >>> 4) & 0xf, 16));
                value.append(Character.forDigit(item & 0xf, 16));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException exc) {
            throw new IllegalStateException("无法生成缓存标识", exc);
        }
    }

    /** 以“长度:内容”追加字段，避免相邻字段拼接后产生歧义。 */
    private static void part(StringBuilder out, Object value) {
        // For example, fields "a" and "bc" become "1:a2:bc", while "ab" and "c" become "2:ab1:c",
        // so the two inputs stay distinct.
        String text = value == null ? "" : value.toString();
        out.append(text.length()).append(':').append(text);
    }
}
