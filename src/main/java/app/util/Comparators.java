/*
 * Builds comparators that order items by values looked up in a node map, either on the items
 * themselves or on the head or tail node of edges, plus a natural-order comparator. The
 * StableComparator marker decides the sort route: sortList, sortArray and sortRange pass marked
 * comparators, or a null comparator with marked elements, to Sorts, and everything else to the JDK
 * sorts. Of the comparators built here, only the mapped-key and natural-order ones carry the
 * marker.
 */
package app.util;

import java.util.Comparator;
import java.util.List;

public class Comparators {

    /**
     * The mapped values must be Comparable and comparable with each other; the result goes through
     * Sorts because KeyComparator is marked stable.
     */
    public static Comparator byMappedKey(app.graph.NodeMap2 nm) {
        return new KeyComparator(nm);
    }

    public static Comparator naturalOrder() {
        // The anonymous class supplies compare for the marker interface, so sorts using this
        // comparator are routed to Sorts.
        return new NaturalComparator() {
            public int compare(Object oFirst, Object oSecond) {
                return ((Comparable) oFirst).compareTo(oSecond);
            }
        };
    }

    public static Comparator byIntKey(app.graph.NodeMap2 nm) {
        return new IntKeyComparator(nm);
    }

    public static Comparator byFloatKey(app.graph.NodeMap2 nm) {
        return new FloatKeyComparator(nm);
    }

    /**
     * Expects Edge elements and compares the float values mapped to their head nodes.
     */
    public static Comparator byHeadFloatKey(app.graph.NodeMap2 nm) {
        return new NodeAttributeComparator(nm);
    }

    /**
     * Expects Edge elements and compares the float values mapped to their tail nodes.
     */
    public static Comparator byTailFloatKey(app.graph.NodeMap2 nm) {
        return new NodeWeightComparator(nm);
    }

    public static Comparator byHeadIntKey(app.graph.NodeMap2 nm) {
        return new NodeLabelComparator(nm);
    }

    public static Comparator byTailIntKey(app.graph.NodeMap2 nm) {
        return new NodeComparator(nm);
    }

    /**
     * Returns exactly -1, 0 or 1 instead of a difference, so inputs of opposite sign and large
     * size cannot overflow the result.
     */
    public static int compareInts(int left, int right) {
        if (left < right) {
            return -1;
        } else if (left > right) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int compareLongs(long left, long right) {
        if (left < right) {
            return -1;
        } else if (left > right) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * A NaN on either side is neither less nor greater, so it compares as equal to any value.
     */
    public static int compareFloats(float left, float right) {
        if (left < right) {
            return -1;
        } else if (left > right) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * As with floats, a NaN falls through both tests and yields 0.
     */
    public static int compareDoubles(double left, double right) {
        if (left < right) {
            return -1;
        } else if (left > right) {
            return 1;
        } else {
            return 0;
        }
    }

    /** Same as compareDoubles. */
    public static int compare(double left, double right) {
        return compareDoubles(left, right);
    }

    /*
     * Comparators marked as StableComparator (or, without a comparator,
     * elements marked that way) are sorted with Sorts; everything else is
     * handed to the JDK sort.
     */
    public static void sortList(List l, Comparator c) {
        // Lists of zero or one element are left unchanged, which also keeps l.get(0) from running
        // on an empty list.
        if (l.size() < 2) return;
        // && binds tighter than ||, so the element check applies only when c is null.
        if (c instanceof StableComparator || c == null && l.get(0) instanceof StableComparator) {
            Sorts.sortList(l, c);
        } else {
            java.util.Collections.sort(l, c);
        }
    }

    public static void sortArray(Object[] array, Comparator c) {
        if (array.length < 2) return;
        // The length check above guarantees array[0] exists when c is null.
        if (c instanceof StableComparator || c == null && array[0] instanceof StableComparator) {
            Sorts.sortArray(array, c);
        } else {
            java.util.Arrays.sort(array, c);
        }
    }

    /**
     * The only named comparator class here that carries the marker, so byMappedKey sorts go
     * through Sorts.
     */
    private static class KeyComparator implements Comparator, StableComparator {
        app.graph.NodeMap2 nm;

        public KeyComparator(app.graph.NodeMap2 nm) {
            this.nm = nm;
        }

        public int compare(Object oFirst, Object oSecond) {
            return ((Comparable) nm.get(oFirst))
                    .compareTo((Comparable) nm.get(oSecond));
        }
    }

    private static class IntKeyComparator implements Comparator {
        app.graph.NodeMap2 nm;

        public IntKeyComparator(app.graph.NodeMap2 nm) {
            this.nm = nm;
        }

        public int compare(Object oFirst, Object oSecond) {
            return compareInts(nm.getInt(oFirst), nm.getInt(oSecond));
        }
    }

    private static class FloatKeyComparator implements Comparator {
        app.graph.NodeMap2 nm;

        public FloatKeyComparator(app.graph.NodeMap2 nm) {
            this.nm = nm;
        }

        public int compare(Object oFirst, Object oSecond) {
            return compareFloats(nm.getFloat(oFirst), nm.getFloat(oSecond));
        }
    }

    private static class NodeAttributeComparator implements Comparator {
        app.graph.NodeMap2 nm;

        public NodeAttributeComparator(app.graph.NodeMap2 nm) {
            this.nm = nm;
        }

        public int compare(Object oFirst, Object oSecond) {
            app.graph.Node2 nFirst = ((app.graph.Edge) oFirst).head();
            app.graph.Node2 nSecond = ((app.graph.Edge) oSecond).head();
            return compareFloats(nm.getFloat(nFirst), nm.getFloat(nSecond));
        }
    }

    private static class NodeWeightComparator implements Comparator {
        app.graph.NodeMap2 nm;

        public NodeWeightComparator(app.graph.NodeMap2 nm) {
            this.nm = nm;
        }

        public int compare(Object oFirst, Object oSecond) {
            app.graph.Node2 nFirst = ((app.graph.Edge) oFirst).tail();
            app.graph.Node2 nSecond = ((app.graph.Edge) oSecond).tail();
            return compareFloats(nm.getFloat(nFirst), nm.getFloat(nSecond));
        }
    }

    private static class NodeLabelComparator implements Comparator {
        app.graph.NodeMap2 nm;

        public NodeLabelComparator(app.graph.NodeMap2 nm) {
            this.nm = nm;
        }

        public int compare(Object oFirst, Object oSecond) {
            app.graph.Node2 nFirst = ((app.graph.Edge) oFirst).head();
            app.graph.Node2 nSecond = ((app.graph.Edge) oSecond).head();
            return compareInts(nm.getInt(nFirst), nm.getInt(nSecond));
        }
    }

    private static class NodeComparator implements Comparator {
        app.graph.NodeMap2 nm;

        public NodeComparator(app.graph.NodeMap2 nm) {
            this.nm = nm;
        }

        public int compare(Object oFirst, Object oSecond) {
            app.graph.Node2 nFirst = ((app.graph.Edge) oFirst).tail();
            app.graph.Node2 nSecond = ((app.graph.Edge) oSecond).tail();
            return compareInts(nm.getInt(nFirst), nm.getInt(nSecond));
        }
    }

    /**
     * Joins Comparator with the marker so the anonymous natural-order comparator is routed to
     * Sorts.
     */
    private interface NaturalComparator extends Comparator, StableComparator { }
    /**
     * Has no methods; implementing it only changes which sort the helpers in this class choose.
     */
    public interface StableComparator {}

    /**
     * Sorts the half-open range a[fromIndex, toIndex); the bounds are checked first, and an empty
     * range returns before a[fromIndex] is read, which matters when both indices equal a.length.
     */
    public static void sortRange(Object[] a, int fromIndex, int toIndex, Comparator c) {
        rangeCheck(a, fromIndex, toIndex);
        if (fromIndex == toIndex) return;
        if (c instanceof StableComparator || c == null && a[fromIndex] instanceof StableComparator) {
            Sorts.sortRange(a, fromIndex, toIndex, c);
        } else {
            java.util.Arrays.sort(a, fromIndex, toIndex, c);
        }
    }

    static private void rangeCheck(Object[] a, int fromIndex, int toIndex) {
        // The checks run in this order, so a reversed range reports IllegalArgumentException even
        // when an index is also out of bounds; toIndex equal to a.length is allowed as the
        // exclusive end.
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex(" + fromIndex +
               ") > toIndex(" + toIndex+")");
        }
        if (fromIndex < 0) {
            throw new ArrayIndexOutOfBoundsException("Array index out of range: " + fromIndex);
        }
        if (toIndex > a.length) throw new ArrayIndexOutOfBoundsException("Array index out of range: " + toIndex);
    }
}
