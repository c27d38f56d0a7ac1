/*
 * Reads a process output stream line by line on its own thread until the stream ends or reading
 * fails. Callers construct it with the stream, a thread name and a log level, then call start().
 * Each line first goes to the onLineOutput hook, which subclasses override, and is then logged
 * under the thread's name if the level is enabled.
 */
package de.ixvania.exam.common.os;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Multi-threaded Output Gobbler for InputStreams.
 *
 * Subscribing to an Inputstream:
 * 
 * <pre>
 * // Create and start StreamGobbler Thread
 * StreamGobbler i = new StreamGobbler(process.getInputStream(), name, Level.INFO);
 * i.start();
 * </pre>
 */
public class StreamGobbler extends Thread {
    private static final Logger LOGGER = Logger.getLogger(StreamGobbler.class.getName());

    private final InputStream is;
    /**
     * Not final and package-visible; run() checks it afresh for every line, so a change made while
     * the thread runs applies to the lines that follow.
     */
    Level level;

    public StreamGobbler(final InputStream is, final String name, final Level level) {
        super(name);
        this.is = is;
        this.level = level;
    }

    @Override
    public void run() {
        final InputStreamReader isr = new InputStreamReader(is);
        final BufferedReader br = new BufferedReader(isr);
        String line = null;
        try {
            // readLine returns null only when the other side closes the stream. The thread then
            // ends, and subclasses rely on that through isAlive().
            while ((line = br.readLine()) != null) {
                // The hook runs on this thread for every line, whatever the log level, and before
                // the line is logged.
                onLineOutput(line);
                if (LOGGER.isLoggable(level)) {
                    LOGGER.log(level, getName() + "> " + line);
                }
            }
        } catch (final IOException ioe) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning(getName() + " terminated with IOException.");
            }
            ioe.printStackTrace();
        } catch (final RuntimeException e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.severe(getName() + " terminated with " + e.getClass().getName() + ".\n" + e.getMessage() + "\n"
                        + Arrays.toString(e.getStackTrace()));
            }
            e.printStackTrace();
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(getName() + " terminated");
        }
    }

    /**
     * No-op by default. Overrides run on the gobbler thread, so any state they share with other
     * threads needs its own synchronization.
     */
    protected void onLineOutput(final String line) {
    }

}
