/*
 * Prepares a one-time upload of a log file by copying its current bytes to a cache snapshot and
 * hashing them with SHA-256, skipping the upload when the file is empty or its digest equals the
 * one stored after the last successful upload. prepare returns null when an upload for the same
 * device key and canonical path is already in progress, tracked in the static IN_FLIGHT set, or
 * when there is nothing new. Otherwise the caller uploads the file at path() and must then call
 * finish, which records the digest on success, deletes the snapshot and frees the key. Each early
 * return and failure inside prepare frees the key as well.
 */
package com.selvero.xyxpos.dms.oss;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvero.xyxpos.core.log.CoreLogger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** 冻结周期日志字节的快照，上传成功后记录摘要，相同内容不再重复上传。 */
public final class PeriodicLogUpload {
    /**
     * Process-wide set of upload keys currently claimed, accessed only while synchronized on the
     * set itself.
     */
    private static final Set<String> IN_FLIGHT = new HashSet<>();
    private final SharedPreferences preferences;
    private final String key;
    private final File snapshot;
    private final String digest;
    /**
     * Makes finish effective only once, so a repeated call cannot record or clean up twice.
     */
    private final AtomicBoolean completed = new AtomicBoolean();

    private PeriodicLogUpload(SharedPreferences preferences,
                              String key,
                              File snapshot,
                              String digest) {
        this.preferences = preferences;
        this.key = key;
        this.snapshot = snapshot;
        this.digest = digest;
    }

    public static PeriodicLogUpload prepare(
            Context context,
            File source,
            String deviceCacheKey
    ) throws IOException {
        // The key is the SHA-256 hex of the device key, a newline and the canonical path, so one
        // file is tracked separately per device key; it also names the stored digest in
        // preferences.
        String uploadKey = hash((deviceCacheKey + "\n"
                + source.getCanonicalPath()).getBytes(StandardCharsets.UTF_8));
        synchronized (IN_FLIGHT) {
            if (!IN_FLIGHT.add(uploadKey)) {
                return null;
            }
        }
        File snapshot = null;
        try {
            SharedPreferences preferences = context.getSharedPreferences(
                    "periodic_log_uploads",
                    Context.MODE_PRIVATE
            );
            long length = source.length();
            String uploadedDigest = preferences.getString(uploadKey, "");
            // A first hashing pass without copying avoids creating a snapshot when the content is
            // unchanged; a missing source also stops here because File.length returns 0 for it.
            if (length <= 0L || digest(source, null).equals(uploadedDigest)) {
                removeSnapshot(snapshot);
                synchronized (IN_FLIGHT) {
                    IN_FLIGHT.remove(uploadKey);
                }
                return null;
            }
            File snapshotDirectory = new File(context.getCacheDir(), "periodic_log_uploads");
            if (!snapshotDirectory.isDirectory() && !snapshotDirectory.mkdirs()) {
                throw new IOException("无法创建日志上传快照目录 " + snapshotDirectory);
            }
            // Copying and hashing happen in the same pass, so the digest describes exactly the
            // snapshot bytes even if the source changed after the first pass.
            snapshot = File.createTempFile("snapshot-", ".log", snapshotDirectory);
            String localDigest;
            try (OutputStream output = new FileOutputStream(snapshot)) {
                localDigest = digest(source, output);
            }
            // Checked again because the source may have changed or been emptied between the two
            // passes.
            if (snapshot.length() == 0L || localDigest.equals(uploadedDigest)) {
                removeSnapshot(snapshot);
                synchronized (IN_FLIGHT) {
                    IN_FLIGHT.remove(uploadKey);
                }
                return null;
            }
            return new PeriodicLogUpload(preferences, uploadKey, snapshot, localDigest);
        } catch (Throwable exception) {
            removeSnapshot(snapshot);
            synchronized (IN_FLIGHT) {
                IN_FLIGHT.remove(uploadKey);
            }
            throw exception;
        }
    }

    public String path() {
        return snapshot.getAbsolutePath();
    }

    /**
     * With uploaded false this only cleans up. A failed commit is logged rather than thrown, so
     * the same content will be offered for upload again next time.
     */
    public void finish(boolean uploaded) {
        if (completed.compareAndSet(false, true)) {
            try {
                if (uploaded
                        && !preferences.edit().putString(key, digest).commit()) {
                    throw new IllegalStateException("周期日志上传确认保存失败 key=" + key);
                }
            } catch (RuntimeException exception) {
                CoreLogger.e("PeriodicLogUpload", "周期日志上传确认失败 key=" + key
                        + ", digest=" + digest, exception);
            } finally {
                removeSnapshot(snapshot);
                synchronized (IN_FLIGHT) {
                    IN_FLIGHT.remove(key);
                }
            }
        }
    }

    /**
     * Accepts null; a failed delete only produces a warning.
     */
    private static void removeSnapshot(File file) {
        if (file != null && file.exists() && !file.delete()) {
            CoreLogger.w("PeriodicLogUpload", "日志临时快照未删除 path=" + file);
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String hash(byte[] source) {
        return hex(sha256().digest(source));
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, e.g. 0x3A becomes "3a", so
     * a 32-byte SHA-256 digest gives 64 characters.
     */
    private static String hex(byte[] digest) {
        StringBuilder result = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            result.append(Character.forDigit((value >>> 4) & 0xF, 16))
                    .append(Character.forDigit(value & 0xF, 16));
        }
        return result.toString();
    }

    /**
     * Reads exactly the size the file had when opened, so bytes appended later are ignored, e.g.
     * 70000 bytes are read as 32768, 32768 and 4464 when each read fills its request. An early end
     * of stream means the file shrank and raises EOFException, and an interrupt is checked before
     * each chunk.
     */
    private static String digest(File source, OutputStream copy) throws IOException {
        MessageDigest digest = sha256();
        try (FileInputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[32768];
            long remaining = input.getChannel().size();
            while (remaining > 0L) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("日志快照取消");
                }
                int maximum = (int) Math.min(remaining, buffer.length);
                int bytes = input.read(buffer, 0, maximum);
                if (bytes < 0) {
                    throw new EOFException("日志读取期间已轮转 path=" + source
                            + ", remaining=" + remaining);
                }
                digest.update(buffer, 0, bytes);
                if (copy != null) {
                    copy.write(buffer, 0, bytes);
                }
                remaining -= bytes;
            }
        }
        return hex(digest.digest());
    }

}
