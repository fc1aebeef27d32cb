package com.selvero.xyxpos.core.sysapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs a device command as a real process, streams its output as it comes, and kills it when the
 * time limit passes.
 */
public final class CoreCommandExecutor {
    /** Receives each chunk of output as it is read; stream is "stdout" or "stderr". */
    public interface Output {
        void onOutput(String stream, String chunk);
    }

    public static final class Result {
        public final int exitCode;
        public final String output;
        public final String error;
        public final boolean timedOut;

        Result(int exitCode, String output, String error, boolean timedOut) {
            this.exitCode = exitCode;
            this.output = output;
            this.error = error;
            this.timedOut = timedOut;
        }
    }

    /** How long the output readers may still take once the process has ended or been killed. */
    private static final long DRAIN_MILLIS = 1000L;

    private CoreCommandExecutor() {
    }

    /**
     * Output and error are never null. On timeout the process is killed and timedOut is set; an
     * interrupt kills it too and is rethrown.
     */
    public static Result execute(String[] command, long timeoutMillis, Output output)
            throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).start();
        process.getOutputStream().close();
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        Thread outReader = reader(process.getInputStream(), "stdout", out, output);
        Thread errReader = reader(process.getErrorStream(), "stderr", err, output);
        boolean timedOut;
        try {
            timedOut = !process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
            if (timedOut) {
                process.destroy();
                if (!process.waitFor(DRAIN_MILLIS, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly().waitFor();
                }
            }
        } catch (InterruptedException interrupted) {
            process.destroyForcibly();
            throw interrupted;
        }
        // A child that outlives a killed shell may hold the pipes open, so the wait is bounded.
        outReader.join(DRAIN_MILLIS);
        errReader.join(DRAIN_MILLIS);
        synchronized (out) {
            synchronized (err) {
                return new Result(process.exitValue(), out.toString(), err.toString(), timedOut);
            }
        }
    }

    private static Thread reader(InputStream stream, String name, StringBuilder sink, Output output) {
        Thread thread = new Thread(() -> {
            char[] buffer = new char[4096];
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                for (int count = reader.read(buffer); count >= 0; count = reader.read(buffer)) {
                    String chunk = new String(buffer, 0, count);
                    synchronized (sink) {
                        sink.append(chunk);
                    }
                    if (output != null) {
                        output.onOutput(name, chunk);
                    }
                }
            } catch (IOException closed) {
                // The process went away; what was read is kept.
            }
        }, "command-" + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
