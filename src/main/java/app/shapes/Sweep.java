package app.shapes;

import app.geometry.Bounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** Finds the pairs of items whose bounding boxes overlap, sweeping a line from left to right. */
public final class Sweep {

    /** Receives each overlapping pair once. */
    public interface Visitor {
        void mark(Object a, Object b);
    }

    private Sweep() {
    }

    /**
     * Calls <code>v.mark(a, b)</code> once for each unordered pair of items (all {@link Placeable})
     * whose bounds overlap; boxes that only touch count as overlapping, so a vertical or horizontal
     * segment with an empty box is still paired.
     */
    public static void run(Collection items, Visitor v) {
        final Placeable[] sorted = new Placeable[items.size()];
        final Bounds[] boxes = new Bounds[sorted.length];
        Integer[] order = new Integer[sorted.length];
        int n = 0;
        for (Iterator it = items.iterator(); it.hasNext(); n++) {
            sorted[n] = (Placeable) it.next();
            boxes[n] = sorted[n].getBounds();
            order[n] = Integer.valueOf(n);
        }
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(boxes[a.intValue()].x, boxes[b.intValue()].x);
            }
        });

        List active = new ArrayList();
        for (int k = 0; k < order.length; k++) {
            int i = order[k].intValue();
            Bounds bi = boxes[i];
            for (Iterator it = active.iterator(); it.hasNext(); ) {
                int j = ((Integer) it.next()).intValue();
                Bounds bj = boxes[j];
                if (bj.x + bj.width < bi.x) {
                    // every later item starts further right, so j can meet none of them
                    it.remove();
                } else if (bj.y <= bi.y + bi.height && bi.y <= bj.y + bj.height) {
                    v.mark(sorted[j], sorted[i]);
                }
            }
            active.add(order[k]);
        }
    }
}
