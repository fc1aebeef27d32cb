package com.selvero.xyxpos.core.download;

import com.liulishuo.filedownloader.FileDownloadLargeFileListener;

/** Listener of a resumable download; byte counts are longs, so files past 2 GB report correctly. */
public abstract class CoreDownloadListener extends FileDownloadLargeFileListener {
}
