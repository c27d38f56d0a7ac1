/*
 * Runs real shell processes and reads their output through two gobbler threads. One keeps every
 * line of its stream in order. The other waits for the first line matching a pattern and hands
 * that line to the caller.
 */
package de.ixvania.exam.common.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.logging.Level;

import org.junit.Test;

public class StreamGobblerTest {
    /**
     * The marker must be followed by at least one digit.
     */
    private static final String PORT_LINE = "@@@SERVER_PORT=([0-9]+)";

    @Test
    public void gobblersReadLinesOfRealProcess() throws Exception {
        final Process process = new ProcessBuilder("sh", "-c",
                "echo starting; echo failed >&2; echo @@@SERVER_PORT=4711; echo done >&2").start();
        final StreamGobblerWithHistory err = new StreamGobblerWithHistory(process.getErrorStream(), "err", Level.FINE);
        final StreamGobblerWithSingleLineFilter out = new StreamGobblerWithSingleLineFilter(process
                .getInputStream(), "out", Level.FINE, PORT_LINE);
        err.start();
        out.start();
        assertEquals("@@@SERVER_PORT=4711", out.waitForLine(10000));
        // Joining waits for the error stream to end, so the history is complete before it is
        // compared.
        err.join(10000);
        assertArrayEquals(new String[] { "failed", "done" }, err.getHistory());
    }

    @Test
    public void waitForLineGivesNullAfterTimeoutWithoutMatch() throws Exception {
        final Process process = new ProcessBuilder("sh", "-c",
                "echo @@@SERVER_PORT=; echo x@@@SERVER_PORT=1; exec sleep 10").start();
        final StreamGobblerWithSingleLineFilter out = new StreamGobblerWithSingleLineFilter(process
                .getInputStream(), "out", Level.FINE, PORT_LINE);
        out.start();
        try {
            assertNull(out.waitForLine(500));
        } finally {
            // Destroying the process stops the sleep even when the assertion fails.
            process.destroy();
        }
    }
}
