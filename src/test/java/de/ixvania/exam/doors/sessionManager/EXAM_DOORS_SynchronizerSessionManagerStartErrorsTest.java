/*
 * Drives main through three bad starts and checks where each complaint goes. Two arguments log the
 * usage text, a missing folder is printed to standard output, and a folder lacking the settings
 * file logs the read error to the file handler's log. The steps run in this order because the
 * first relies on logging not being configured yet. After all three, no instance exists.
 */
package de.ixvania.exam.doors.sessionManager;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * main's error paths: each makes main return before any instance or registry exists. In a JVM of its own, since the
 * last case configures logging.
 */
public class EXAM_DOORS_SynchronizerSessionManagerStartErrorsTest {

    @Test(timeout = 30000)
    public void mainReturnsWithoutRegistryOnBadStart() throws Exception {
        // more than one argument: the usage text is logged (logging is not configured yet)
        final StringBuilder logged = new StringBuilder();
        // A handler on the class's logger collects message texts; only the raw message is kept,
        // not its parameters.
        Logger.getLogger(EXAM_DOORS_SynchronizerSessionManager.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                logged.append(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        EXAM_DOORS_SynchronizerSessionManager.main(new String[] { "a", "b" });
        assertTrue(logged.toString(), logged.toString().contains("Command line arguments"));

        // a folder that does not exist: told on the console
        final File folder = Files.createTempDirectory("edssm").toFile();
        final ByteArrayOutputStream console = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        // Standard output is swapped for a buffer and restored in finally, so later output reaches
        // the console even if main throws.
        System.setOut(new PrintStream(console, true));
        try {
            EXAM_DOORS_SynchronizerSessionManager.main(new String[] { new File(folder, "none").getPath() });
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString(), console.toString().contains("does not exist"));

        // a folder without the settings file: the error goes to the log file
        final String logging = EXAM_DOORS_SynchronizerSessionManager.LOGGING_PROPERTIES_FILE;
        final File logFile = new File(folder, "test.log");
        // The shipped logging file is copied from conf, relative to the working directory. The
        // appended pattern line wins over the shipped one, because a later key in a properties
        // file replaces an earlier one, and it sends the log to a known file.
        Files.copy(Paths.get("conf", logging), folder.toPath().resolve(logging));
        Files.write(folder.toPath().resolve(logging), Collections.singletonList(
                "java.util.logging.FileHandler.pattern=" + logFile), StandardOpenOption.APPEND);
        EXAM_DOORS_SynchronizerSessionManager.main(new String[] { folder.getPath() });
        final String log = new String(Files.readAllBytes(logFile.toPath()));
        assertTrue(log, log.contains("Error reading property file"));

        // None of the failed starts left an instance behind.
        assertNull(EXAM_DOORS_SynchronizerSessionManager.getInstance());
    }
}
