/*
 * Runs real shell processes through CoreCommandExecutor.execute(command, timeoutMs, listener),
 * which returns a Result with output, error, exitCode and timedOut. A class-level check first
 * confirms that reboot resolves to the build's own script on PATH. The tests then check that
 * stdout and stderr are collected and passed to the listener as tagged chunks, and that a timeout
 * ends the process long before its own sleep would.
 */
package com.selvero.xyxpos.core.sysapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/** Real processes: output streamed and collected, exit code kept, a timeout kills the process. */
public class CoreCommandExecutorTest {
    @BeforeClass
    public static void deviceCommandsAreTheStandIns() throws Exception {
        // The build puts stubs/shell first on PATH; without it a test could reach this machine's reboot.
        String reboot = CoreCommandExecutor.execute(new String[]{"sh", "-c", "command -v reboot"}, 5000, null).output.trim();
        // The message shows the path that was found if it is not the build's script.
        assertTrue(reboot, reboot.endsWith("stubs/shell/reboot"));
    }

    @Test
    public void streamsOutputAndKeepsTheExitCode() throws Exception {
        // CopyOnWriteArrayList lets the listener add from any thread while the test reads the
        // list.
        List<String> chunks = new CopyOnWriteArrayList<>();
        CoreCommandExecutor.Result result = CoreCommandExecutor.execute(
                new String[]{"sh", "-c", "echo done; echo oops >&2; exit 3"}, 5000,
                (stream, chunk) -> chunks.add(stream + ":" + chunk));
        assertEquals(3, result.exitCode);
        assertEquals("done\n", result.output);
        assertEquals("oops\n", result.error);
        assertFalse(result.timedOut);
        // Checked with contains, so the test does not depend on the order in which the two streams
        // deliver.
        assertTrue(chunks.toString(), chunks.contains("stdout:done\n") && chunks.contains("stderr:oops\n"));
    }

    @Test
    public void aTimeoutKillsTheProcess() throws Exception {
        long start = System.nanoTime();
        CoreCommandExecutor.Result result = CoreCommandExecutor.execute(
                new String[]{"sh", "-c", "echo $$; exec sleep 30"}, 300, null);
        assertTrue(result.timedOut);
        // Elapsed milliseconds, far under the 30 s sleep, so the call returned at the timeout.
        assertTrue((System.nanoTime() - start) / 1_000_000 < 5000);
        // On Linux a /proc entry exists only while the pid is in use, so its absence shows the
        // process was ended.
        assertFalse("process still alive", new File("/proc/" + result.output.trim()).exists());
    }
}
