/*
 * Orders Sorter.HeightEntry objects by their height field, with Comparators.compare doing the
 * numeric comparison.
 */
package app.layout;

import app.util.Comparators;

import java.util.Comparator;

/**
 * A comparator to order {@link Sorter.HeightEntry} objects by their height.
 */
class ByHeightComparator implements Comparator {
    ByHeightComparator() {
    }

    public int compare(Object o1, Object o2) {
        // The same reference compares equal before any cast, so passing one object twice gives 0
        // whatever its type.
        if (o1 == o2) {
            return 0;
        } else {
            Sorter.HeightEntry entry1 = (Sorter.HeightEntry) o1;
            Sorter.HeightEntry entry2 = (Sorter.HeightEntry) o2;
            return Comparators.compare(entry1.height, entry2.height);
        }
    }
}
