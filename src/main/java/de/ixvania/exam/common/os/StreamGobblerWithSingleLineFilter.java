/*
 * Lets a caller thread block until the stream yields a line that fully matches a regex. The
 * gobbler thread records a matching line and calls notify() on this object. waitForLine waits on
 * the same monitor until a line is recorded, the gobbler thread ends or the timeout expires.
 */
package de.ixvania.exam.common.os;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link StreamGobbler} that fires on a single line that matches a regex pattern.
 */
public class StreamGobblerWithSingleLineFilter extends StreamGobbler {
    /**
     * Once set it is never reset, and a later matching line overwrites it.
     */
    private String filteredLine = null;
    private final Pattern filter;

    public StreamGobblerWithSingleLineFilter(final InputStream is, final String name, final Level level, final String regex) {
        super(is, name, level);
        filter = Pattern.compile(regex);
    }

    @Override
    protected synchronized void onLineOutput(final String line) {
        final Matcher m = filter.matcher(line);
        // matches() requires the whole line to match the pattern; a matching substring is not
        // enough.
        if (m.matches()) {
            filteredLine = line;
            notify();
        }
    }

    /**
     * Waits until a line matches, the output ends or the timeout (ms, 0: no limit) passes.
     */
    public synchronized String waitForLine(final long timeout) throws InterruptedException {
        // Example: with a timeout of 5000 at time T, end is T+5000. A timeout of 0 uses
        // Long.MAX_VALUE, so left stays positive and only a match or the end of the stream stops
        // the wait.
        final long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        long left = end - System.currentTimeMillis();
        // A thread calls notifyAll on its own Thread object when it terminates, and that object is
        // this monitor, so the wait also ends when the stream closes. If the thread was never
        // started, isAlive() is false and the method returns null at once. Rechecking inside the
        // loop also absorbs spurious wakeups.
        while (filteredLine == null && isAlive() && left > 0) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
        return filteredLine;
    }
}
