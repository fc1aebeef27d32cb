package com.selvero.xyxpos.core.log;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app log. Every entry goes to logcat and, once {@link #init} has run, is appended to one file a
 * day, {@code <filesDir>/logs/yyyy-MM-dd.log}; those files are the device log that the DEVICE_GET_LOG
 * command uploads. Writes run on one background thread, so callers never wait for the disk.
 */
public final class CoreLogger {
    private static final String LOG_DIRECTORY = "logs";
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "core-logger");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile File directory;
    private static volatile boolean debug;

    private CoreLogger() {
    }

    /**
     * Starts the file log of this process. With debug false only warnings, errors and network
     * entries are echoed to logcat; the file always gets every entry.
     */
    public static void init(Context context, boolean debug) {
        CoreLogger.debug = debug;
        directory = logDirectory(context);
    }

    /** The directory that holds the daily log files. */
    public static File logDirectory(Context context) {
        return new File(context.getFilesDir(), LOG_DIRECTORY);
    }

    public static void i(String tag, String message) {
        if (debug) {
            Log.i(tag, String.valueOf(message));
        }
        write("I", tag, message, null);
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
        write("W", tag, message, null);
    }

    /** The throwable may be null. */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
        write("E", tag, message, throwable);
    }

    /**
     * A network or diagnostic entry: the content, preceded by the URL when there is one. It goes to
     * the file only when persist is true.
     */
    public static void network(String tag, String content, String url, boolean persist) {
        String message = url == null || url.isEmpty() ? content : url + "\n" + content;
        if (debug) {
            Log.d(tag, String.valueOf(message));
        }
        if (persist) {
            write("N", tag, message, null);
        }
    }

    private static void write(String level, String tag, String message, Throwable throwable) {
        File target = directory;
        if (target == null) {
            return;
        }
        Date now = new Date();
        StringBuilder line = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now))
                .append(' ').append(Process.myPid()).append('-').append(Thread.currentThread().getName())
                .append(' ').append(level).append('/').append(tag).append(": ").append(message).append('\n');
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        String name = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log";
        WRITER.execute(() -> {
            if (!target.isDirectory() && !target.mkdirs()) {
                return;
            }
            try (Writer writer = new FileWriter(new File(target, name), true)) {
                writer.write(line.toString());
            } catch (IOException failure) {
                Log.w("CoreLogger", "log file write failed: " + failure.getMessage());
            }
        });
    }
}
