/*
 * Immutable polyline whose points are copied in and out, walked one by one through a point cursor
 * or leg by leg through a segment cursor. Each leg reports its bounding box and tests whether a
 * rectangle crosses it.
 */
package app.geom;

import app.geometry.Bounds;
import app.shapes.Intersections;
import app.shapes.Segment;
import app.shapes.SegmentCursor;

/** An immutable sequence of points joined by straight legs. */
public class Polyline {
    private final Point2[] points;

    public Polyline(Point2[] points) {
        // The copy keeps later changes to the caller's array out; the Point2 values themselves are
        // immutable.
        this.points = points.clone();
    }

    public int pointCount() {
        return points.length;
    }

    public PointIterator points() {
        return new PointIterator() {
            private int index;

            public boolean isValid() {
                return index < points.length;
            }

            public void next() {
                index++;
            }

            public Point2 current() {
                // Reading past the last point throws ArrayIndexOutOfBoundsException, so isValid
                // must be checked first.
                return points[index];
            }
        };
    }

    public Point2[] toPoints() {
        return points.clone();
    }

    /** One segment per leg, from the first point to the last; none for fewer than two points. */
    public SegmentCursor segments() {
        return new SegmentCursor() {
            private int index;

            public boolean ok() {
                // n points give n - 1 legs: three points yield the legs 0-1 and 1-2.
                return index + 1 < points.length;
            }

            public void next() {
                index++;
            }

            public Segment segment() {
                return new Leg(points[index], points[index + 1]);
            }
        };
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(points);
    }

    /** A straight leg between two points. */
    private static final class Leg implements Segment {
        private final Point2 start;
        private final Point2 end;

        Leg(Point2 start, Point2 end) {
            this.start = start;
            this.end = end;
        }

        public Bounds getBounds() {
            double x = Math.min(start.x, end.x);
            double y = Math.min(start.y, end.y);
            // A leg from (3, 5) to (1, 2) has bounds x 1, y 2, width 2, height 3.
            return new Bounds(x, y, Math.abs(end.x - start.x), Math.abs(end.y - start.y));
        }

        public boolean intersects(Bounds r) {
            // Passes the rectangle as its two opposite corners.
            return Intersections.rectangleIntersectsLine(r.x, r.y, r.x + r.width, r.y + r.height,
                    start.x, start.y, end.x, end.y);
        }
    }
}
