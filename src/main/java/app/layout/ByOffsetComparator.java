package app.layout;

import app.util.Comparators;

import java.util.Comparator;

/**
 * A comparator to order {@link Sorter.OffsetEntry} objects by their offset.
 *
 * @see Sorter.OffsetEntry
 */
class ByOffsetComparator implements Comparator {
    ByOffsetComparator() {
    }

    public int compare(Object o1, Object o2) {
        // Both arguments must be Sorter.OffsetEntry or the cast throws; a null argument throws
        // NullPointerException when its offset is read.
        Sorter.OffsetEntry bc1 = (Sorter.OffsetEntry) o1;
        Sorter.OffsetEntry bc2 = (Sorter.OffsetEntry) o2;
        return Comparators.compare(bc1.offset, bc2.offset);
    }
}
