package com.selvero.xyxpos.core.download;

import android.content.Context;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

/**
 * Resumable downloads over FileDownloader: a task is known by the id of its URL and path, keeps
 * its progress in a temporary file beside the target, and resumes from there.
 */
public final class CoreDownloadManager {
    /** Automatic retries of a failing task before it reports an error. */
    private static final int AUTO_RETRY_TIMES = 3;

    private CoreDownloadManager() {
    }

    public static void setupResumable(Context context) {
        FileDownloader.setup(context.getApplicationContext());
    }

    public static int downloadId(String url, String path) {
        return FileDownloadUtils.generateId(url, path);
    }

    public static String temporaryPath(String path) {
        return FileDownloadUtils.getTempPath(path);
    }

    public static boolean isServiceConnected() {
        return FileDownloader.getImpl().isServiceConnected();
    }

    public static byte getStatus(int id, String path) {
        return FileDownloader.getImpl().getStatus(id, path);
    }

    public static long getSoFar(int id) {
        return FileDownloader.getImpl().getSoFar(id);
    }

    public static long getTotal(int id) {
        return FileDownloader.getImpl().getTotal(id);
    }

    public static boolean clear(int id, String path) {
        return FileDownloader.getImpl().clear(id, path);
    }

    public static int pause(int id) {
        return FileDownloader.getImpl().pause(id);
    }

    /** A task to the given file (not a directory) that retries by itself; call start() on it. */
    public static BaseDownloadTask resumable(String url, String path, String tag, CoreDownloadListener listener) {
        return FileDownloader.getImpl().create(url)
                .setPath(path, false)
                .setTag(tag)
                .setAutoRetryTimes(AUTO_RETRY_TIMES)
                .setListener(listener);
    }
}
