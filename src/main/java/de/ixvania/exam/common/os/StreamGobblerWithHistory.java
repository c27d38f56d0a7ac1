/*
 * Keeps every line the gobbler reads so that another thread can inspect the output later. Lines
 * are added on the gobbler thread, and getHistory and clearHistory are called from other threads,
 * so all three synchronize on the instance.
 */
package de.ixvania.exam.common.os;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;

/**
 * {@link StreamGobbler} with output history.
 */
public class StreamGobblerWithHistory extends StreamGobbler {
    /**
     * Lines are kept in arrival order and the list grows until clearHistory is called.
     */
    private final Collection<String> history = new ArrayList<String>();

    public StreamGobblerWithHistory(final InputStream is, final String name, final Level level) {
        super(is, name, level);
    }

    @Override
    protected synchronized void onLineOutput(final String line) {
        history.add(line);
    }

    public synchronized String[] getHistory() {
        // Returns a new array, so callers can iterate over it while the gobbler keeps appending.
        return history.toArray(new String[history.size()]);
    }

    public synchronized void clearHistory() {
        history.clear();
    }
}
