/*
 * Exercises the Comparators helpers. These cover stable sorting of lists by a key looked up in a
 * GroupMap and array sorting by natural order. They also cover primitive comparisons that return
 * -1, 0 or 1 without overflow, range sorting with a comparator that is not transitive, and the
 * checks on range bounds.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import app.graph.GroupMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ComparatorsTest {

    @Test
    void mappedKeySortIsStable() {
        GroupMap keys = new GroupMap();
        List items = new ArrayList(Arrays.asList("c1", "a1", "b1", "a2", "c2", "b2", "a3"));
        for (Object o : items) {
            // The key is the first character's code, so all a-items share 97 and their input order
            // must survive the sort.
            keys.set(o, Integer.valueOf(((String) o).charAt(0)));
        }
        Comparators.sortList(items, Comparators.byMappedKey(keys));
        assertEquals(Arrays.asList("a1", "a2", "a3", "b1", "b2", "c1", "c2"), items);

        Object[] array = {"b", "a", "c"};
        Comparators.sortArray(array, Comparators.naturalOrder());
        assertArrayEquals(new Object[] {"a", "b", "c"}, array);
    }

    @Test
    void primitiveComparisonsDoNotOverflow() {
        // Plain subtraction would overflow here, since MIN_VALUE - 1 wraps to a positive int.
        assertEquals(-1, Comparators.compareInts(Integer.MIN_VALUE, 1));
        assertEquals(1, Comparators.compareLongs(Long.MAX_VALUE, -1L));
        assertEquals(-1, Comparators.compare(-0.5, 0.25));
        // Unlike Double.compare, zero and negative zero count as equal here, and below NaN
        // compares equal to 1.
        assertEquals(0, Comparators.compare(0.0, -0.0));
        assertEquals(0, Comparators.compareFloats(Float.NaN, 1f));
    }

    /** Rock, paper, scissors: not transitive, as the layouts' crossing comparator. */
    private static class Cyclic implements Comparator, Comparators.StableComparator {
        /**
         * Ranks residues mod 3 in a cycle: 1 beats 0, 2 beats 1 and 0 beats 2. For 4 against 3, d
         * is 1 and the result is 1.
         */
        public int compare(Object a, Object b) {
            int d = ((Integer) a).intValue() % 3 - ((Integer) b).intValue() % 3;
            return d == 0 ? 0 : (d == 1 || d == -2) ? 1 : -1;
        }
    }

    @Test
    void stableSortAcceptsAComparatorThatIsNotTransitive() {
        Object[] a = new Object[200];
        for (int i = 0; i < a.length; i++) {
            // 7919 shares no factor with 200, so the values are a permutation of 0 to 199.
            a[i] = Integer.valueOf((i * 7919) % 200);
        }
        Object[] before = a.clone();
        // The range runs from 10 inclusive to 190 exclusive, so elements 9 and 190, just outside
        // it, must not move.
        Comparators.sortRange(a, 10, 190, new Cyclic());
        assertEquals(before[9], a[9]);
        assertEquals(before[190], a[190]);
        Object[] sortedIn = Arrays.copyOfRange(a, 10, 190);
        Object[] sortedBefore = Arrays.copyOfRange(before, 10, 190);
        // Sorting both slices naturally shows the range holds the same elements. No order is
        // asserted for the cyclic comparator.
        Arrays.sort(sortedIn);
        Arrays.sort(sortedBefore);
        assertArrayEquals(sortedBefore, sortedIn);
    }

    @Test
    void badRangesThrowBeforeSorting() {
        Object[] a = {"b", "a"};
        // Bounds are checked before anything moves, so the array is still b, a afterwards. An
        // empty range and an empty list return even with a null comparator.
        assertThrows(IllegalArgumentException.class, () -> Comparators.sortRange(a, 2, 1, null));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Comparators.sortRange(a, -1, 1, null));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Comparators.sortRange(a, 0, 3, null));
        assertArrayEquals(new Object[] {"b", "a"}, a);
        Comparators.sortRange(a, 2, 2, null);
        Comparators.sortList(new ArrayList(), null);
    }
}
