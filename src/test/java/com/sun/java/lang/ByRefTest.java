/*
 * Checks that the by-reference holders build their value from text, equal only another holder of
 * their own type, and reject integer text beyond the int range.
 */
package com.sun.java.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ByRefTest {

    @Test
    public void holdersParseTextAndEqualOnlyTheirOwnType() {
        assertEquals(new BooleanByRef(true), new BooleanByRef("TRUE"));
        // Text that is not true, such as "yes", yields false rather than an exception.
        assertEquals(new BooleanByRef(false), new BooleanByRef("yes"));
        assertFalse(new BooleanByRef(true).equals(Boolean.TRUE));

        assertEquals(new IntegerByRef(-42), new IntegerByRef("-42"));
        assertFalse(new IntegerByRef(42).equals(Integer.valueOf(42)));
        try {
            // 2147483648 is one above the largest int, so parsing must throw.
            new IntegerByRef("2147483648");
            fail("outside int range");
        } catch (final NumberFormatException e) {
            // expected
        }
    }
}
