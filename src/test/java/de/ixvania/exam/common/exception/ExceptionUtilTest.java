/*
 * Checks how ExceptionUtil renders an exception and its cause chain as text, with and without
 * stack traces.
 */
package de.ixvania.exam.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExceptionUtilTest {

    @Test
    public void errorOutputWalksCauseChainWithAndWithoutStackTraces() {
        final RuntimeException outer = new RuntimeException("A", new IllegalStateException("B"));
        // Without traces each level is just its message, and each cause is introduced by a blank
        // line and a "Caused by:" line.
        assertEquals("A\n\nCaused by:\nB\n", ExceptionUtil.getErrorOutput(outer, false));

        final String withTraces = ExceptionUtil.getErrorOutput(outer, true);
        // With traces, each message is followed by a blank line, the class name with a colon and
        // the frames; only the first frame is checked.
        assertTrue(withTraces, withTraces.startsWith("A\n\njava.lang.RuntimeException:\n" + outer
                .getStackTrace()[0] + "\n"));
        assertTrue(withTraces, withTraces.contains("\nCaused by:\nB\n\njava.lang.IllegalStateException:\n" + outer
                .getCause().getStackTrace()[0] + "\n"));
    }
}
