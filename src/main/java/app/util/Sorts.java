package app.util;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Stable merge sort. Only the comparator's answers for pairs are used, so a comparator that is not
 * transitive still gives some order instead of an exception. A null comparator means natural order.
 */
public final class Sorts {

    private Sorts() {
    }

    public static void sortList(List list, Comparator c) {
        Object[] a = list.toArray();
        sortArray(a, c);
        ListIterator it = list.listIterator();
        for (int i = 0; i < a.length; i++) {
            it.next();
            it.set(a[i]);
        }
    }

    public static void sortArray(Object[] a, Comparator c) {
        sortRange(a, 0, a.length, c);
    }

    /** Sorts a[from] up to (excluding) a[to]. */
    public static void sortRange(Object[] a, int from, int to, Comparator c) {
        if (to - from < 2) {
            return;
        }
        mergeSort(a, from, to, new Object[to - from], c);
    }

    private static void mergeSort(Object[] a, int from, int to, Object[] tmp, Comparator c) {
        if (to - from < 2) {
            return;
        }
        int mid = (from + to) >>> 1;
        mergeSort(a, from, mid, tmp, c);
        mergeSort(a, mid, to, tmp, c);
        System.arraycopy(a, from, tmp, 0, mid - from);
        int i = 0;
        int left = mid - from;
        int j = mid;
        int k = from;
        while (i < left && j < to) {
            // an equal element from the right half goes after the left one: stable
            if (compare(c, a[j], tmp[i]) < 0) {
                a[k++] = a[j++];
            } else {
                a[k++] = tmp[i++];
            }
        }
        while (i < left) {
            a[k++] = tmp[i++];
        }
    }

    private static int compare(Comparator c, Object x, Object y) {
        return c != null ? c.compare(x, y) : ((Comparable) x).compareTo(y);
    }
}
