package app.geom;

import java.util.Arrays;

/**
 * A piecewise-constant function of x, such as the outline of one side of a box or subtree. Steps
 * are kept in x order; a stretch without a value inside the domain is a gap (NaN) and is skipped by
 * every query.
 */
public class Range {
    /** Step borders, ascending: step i runs from xs[i] to xs[i + 1]. */
    private double[] xs;
    /** Step values, one fewer than the borders; NaN marks a gap. */
    private double[] vs;

    /** One step of the given value from <code>from</code> to <code>to</code>. */
    public Range(double from, double to, double value) {
        this.xs = new double[] {from, to};
        this.vs = new double[] {value};
    }

    private Range(double[] xs, double[] vs) {
        this.xs = xs;
        this.vs = vs;
    }

    /** A deep copy; the two flags change nothing. */
    public Range copy(boolean flag1, boolean flag2) {
        return new Range(xs.clone(), vs.clone());
    }

    public double getMinX() {
        return xs[0];
    }

    public double getMaxX() {
        return xs[xs.length - 1];
    }

    public double getMinValue() {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < vs.length; i++) {
            if (vs[i] < min) {
                min = vs[i];
            }
        }
        return min;
    }

    public double getMaxValue() {
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < vs.length; i++) {
            if (vs[i] > max) {
                max = vs[i];
            }
        }
        return max;
    }

    public void translateX(double dx) {
        for (int i = 0; i < xs.length; i++) {
            xs[i] += dx;
        }
    }

    public void translateY(double dy) {
        for (int i = 0; i < vs.length; i++) {
            vs[i] += dy;
        }
    }

    /** Lowers the function to at most <code>value</code> on [from, to]; where it had no value it gets it. */
    public void setMinValue(double from, double to, double value) {
        cover(from, to, value, false);
    }

    /** Raises the function to at least <code>value</code> on [from, to]; where it had no value it gets it. */
    public void setMaxValue(double from, double to, double value) {
        cover(from, to, value, true);
    }

    /**
     * Widens every step by <code>left</code> to the left and <code>right</code> to the right; where
     * widened steps overlap, the larger value wins when <code>max</code> is set, else the smaller.
     */
    public void expand(double left, double right, boolean max) {
        Range result = null;
        for (int i = 0; i < vs.length; i++) {
            if (Double.isNaN(vs[i])) {
                continue;
            }
            double from = xs[i] - left;
            double to = xs[i + 1] + right;
            if (result == null) {
                result = new Range(from, to, vs[i]);
            } else {
                result.cover(from, to, vs[i], max);
            }
        }
        if (result != null) {
            xs = result.xs;
            vs = result.vs;
        }
    }

    /**
     * The smallest <code>o(x) - this(x)</code> over the x where both functions have a value, or
     * Double.MAX_VALUE when they share no such stretch of x.
     */
    public double getMinDistance(Range o) {
        double lo = Math.max(getMinX(), o.getMinX());
        double hi = Math.min(getMaxX(), o.getMaxX());
        double min = Double.MAX_VALUE;
        if (!(lo < hi)) {
            return min;
        }
        double[] cuts = merge(xs, o.xs, lo, hi);
        int[] at = {0};
        int[] oat = {0};
        for (int i = 0; i + 1 < cuts.length; i++) {
            double m = middle(cuts[i], cuts[i + 1]);
            double d = o.valueFrom(m, oat) - valueFrom(m, at);
            if (d < min) {
                min = d;
            }
        }
        return min;
    }

    /** Sets the function on [from, to] to the max (or min) of its value and <code>value</code>. */
    private void cover(double from, double to, double value, boolean max) {
        if (!(from < to)) {
            return;
        }
        double[] cuts = merge(xs, new double[] {from, to}, -Double.MAX_VALUE, Double.MAX_VALUE);
        double[] values = new double[cuts.length - 1];
        int[] at = {0};
        for (int i = 0; i < values.length; i++) {
            double old = valueFrom(middle(cuts[i], cuts[i + 1]), at);
            if (from <= cuts[i] && cuts[i + 1] <= to) {
                values[i] = Double.isNaN(old) ? value : max ? Math.max(old, value) : Math.min(old, value);
            } else {
                values[i] = old;
            }
        }
        // join equal neighbours and drop gaps at both ends
        int first = 0;
        int last = values.length - 1;
        while (Double.isNaN(values[first])) {
            first++;
        }
        while (Double.isNaN(values[last])) {
            last--;
        }
        double[] nxs = new double[last - first + 2];
        double[] nvs = new double[last - first + 1];
        int n = 0;
        nxs[0] = cuts[first];
        for (int i = first; i <= last; i++) {
            if (n > 0 && same(nvs[n - 1], values[i])) {
                nxs[n] = cuts[i + 1];
            } else {
                nvs[n] = values[i];
                nxs[++n] = cuts[i + 1];
            }
        }
        xs = Arrays.copyOf(nxs, n + 1);
        vs = Arrays.copyOf(nvs, n);
    }

    /**
     * The value of the step that holds x, or NaN outside the domain, for x that ascend from call to
     * call: the search starts at step at[0] and leaves there the step it found, so a walk over the
     * steps takes linear time.
     */
    private double valueFrom(double x, int[] at) {
        while (at[0] < vs.length && xs[at[0] + 1] < x) {
            at[0]++;
        }
        return at[0] < vs.length && xs[at[0]] <= x ? vs[at[0]] : Double.NaN;
    }

    /** The sorted distinct values of both arrays that lie in [lo, hi], with lo and hi added. */
    private static double[] merge(double[] a, double[] b, double lo, double hi) {
        double[] all = new double[a.length + b.length + 2];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        all[all.length - 2] = lo;
        all[all.length - 1] = hi;
        Arrays.sort(all);
        double[] out = new double[all.length];
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i] >= lo && all[i] <= hi && (n == 0 || all[i] != out[n - 1])) {
                out[n++] = all[i];
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** Halves first, so that the middle of -MAX_VALUE and MAX_VALUE does not overflow. */
    private static double middle(double a, double b) {
        return a / 2 + b / 2;
    }

    private static boolean same(double a, double b) {
        return a == b || Double.isNaN(a) && Double.isNaN(b);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vs.length; i++) {
            sb.append('[').append(xs[i]).append(", ").append(xs[i + 1]).append("]=").append(vs[i]).append(' ');
        }
        return sb.toString().trim();
    }
}
