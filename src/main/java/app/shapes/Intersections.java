package app.shapes;

/** Intersection tests between simple shapes. */
public final class Intersections {

    private Intersections() {
    }

    /**
     * Whether the segment from (x1, y1) to (x2, y2) touches the closed rectangle from (minX, minY)
     * to (maxX, maxY). The segment is clipped against the four sides in turn; it misses the
     * rectangle when nothing of it is left.
     */
    public static boolean rectangleIntersectsLine(double minX, double minY, double maxX, double maxY,
            double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double[] t = {0.0, 1.0};
        return clip(-dx, x1 - minX, t) && clip(dx, maxX - x1, t)
                && clip(-dy, y1 - minY, t) && clip(dy, maxY - y1, t);
    }

    /** Narrows the parameter interval t to where p * t <= q holds; false if it becomes empty. */
    private static boolean clip(double p, double q, double[] t) {
        if (p == 0.0) {
            return q >= 0.0;
        }
        double r = q / p;
        if (p < 0.0) {
            if (r > t[1]) {
                return false;
            }
            if (r > t[0]) {
                t[0] = r;
            }
        } else {
            if (r < t[0]) {
                return false;
            }
            if (r < t[1]) {
                t[1] = r;
            }
        }
        return true;
    }
}
