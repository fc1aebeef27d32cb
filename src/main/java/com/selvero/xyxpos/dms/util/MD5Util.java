/*
 * Computes MD5 digests of strings and of file contents and renders them as 32-character lowercase
 * hex. Both digest methods pass the raw 16-byte result to bytesToHex. Missing input or a read
 * failure gives null, while an unavailable MD5 algorithm is rethrown as a RuntimeException.
 */
package com.selvero.xyxpos.dms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * Lookup table indexed by a nibble value from 0 to 15; bytesToHex takes two characters from it
     * for each byte.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    /**
     * 计算字符串的MD5值
     * @param input 要计算的字符串
     * @return 32位小写MD5字符串
     */
    public static String getMD5(String input) {
        // Empty text yields null rather than a digest, so callers must check for null before using
        // the result.
        if (input == null || input.isEmpty()) {
            return null;
        }
        // The text is encoded as UTF-8, so the same string hashes the same whatever the platform's
        // default charset is.
        try {
            // 获取MD5 MessageDigest 实例
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算哈希
            byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
            // 转换为十六进制字符串
            return bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // MD5 算法总是可用的，理论上不会抛出异常
            throw new RuntimeException("MD5算法不存在", e);
        }
    }

    /**
     * 计算文件的MD5值
     * @param file 要计算的文件
     * @return 32位小写MD5字符串，如果文件不存在或读取失败返回null
     */
    public static String getFileMD5(File file) {
        // Directories and missing paths return null before any stream is opened.
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // Reads 8 KiB at a time, so large files are hashed without being loaded whole;
                // only bytesRead bytes of each chunk are fed, because the last read usually fills
                // the buffer only partly.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, bytesRead);
                }
                return bytesToHex(md.digest());
            } catch (IOException e) {
                // Read errors, including failing to open the file, are printed to stderr and
                // mapped to null, the same result as a missing file.
                System.err.println("计算文件MD5失败：" + e.getMessage());
                return null;
            } finally {
                // fis is still null when the constructor threw, hence the check; a close failure
                // is ignored so it cannot replace a digest already being returned.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // 忽略关闭异常
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5算法不存在", e);
        }
    }

    /**
     * Returns null for a null or empty array instead of an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF undoes sign extension: byte -1 becomes 255, whose high and low
            // nibbles are both 15 and give ff, whereas unmasked -1 >>> 4 would be a huge index
            // past the table.
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

}
