/*
 * Checks two static helpers: indexOf, which returns the index of the first match or -1, and
 * ensureCapacity, which returns the same array when it is already long enough and otherwise a
 * longer copy padded with defaults.
 */
package ru.soldetra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ArrayHelperTest {

    @Test
    public void indexOfFindsTheFirstMatch() {
        assertEquals(1, ArrayHelper.indexOf(7, new int[] { 3, 7, 7 }));
        assertEquals(-1, ArrayHelper.indexOf(5, new int[] { 3, 7 }));
        assertEquals(1, ArrayHelper.indexOf("b", new Object[] { "a", "b", "b" }));
        // A null key matches a null element.
        assertEquals(1, ArrayHelper.indexOf(null, new Object[] { "a", null }));
        assertEquals(-1, ArrayHelper.indexOf(null, new Object[] { "a" }));
        // Null elements in the array do not break a search for a non-null key.
        assertEquals(-1, ArrayHelper.indexOf("c", new Object[] { "a", null }));
    }

    @Test
    public void ensureCapacityKeepsOrGrowsTheArray() {
        int[] ints = { 1, 2 };
        assertSame(ints, ArrayHelper.ensureCapacity(ints, 2));
        assertArrayEquals(new int[] { 1, 2, 0 }, ArrayHelper.ensureCapacity(ints, 3));
        double[] doubles = { 1.5 };
        assertSame(doubles, ArrayHelper.ensureCapacity(doubles, 1));
        assertArrayEquals(new double[] { 1.5, 0 }, ArrayHelper.ensureCapacity(doubles, 2), 0);
        String[] strings = { "a" };
        // A requested capacity below the current length returns the same instance.
        assertSame(strings, ArrayHelper.ensureCapacity(strings, 0));
        String[] grown = ArrayHelper.ensureCapacity(strings, 2);
        // The grown copy keeps the String[] runtime type rather than becoming Object[].
        assertEquals(String[].class, grown.getClass());
        assertArrayEquals(new String[] { "a", null }, grown);
    }
}
