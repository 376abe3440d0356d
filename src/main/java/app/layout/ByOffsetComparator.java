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
        Sorter.OffsetEntry entry1 = (Sorter.OffsetEntry) o1;
        Sorter.OffsetEntry entry2 = (Sorter.OffsetEntry) o2;
        return Comparators.compare(entry1.offset, entry2.offset);
    }
}
