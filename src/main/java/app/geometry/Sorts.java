/*
 * Holds an edge path's two port points and its bend points in the order they were added. The ports
 * stay at Point2.ORIGIN until they are set.
 */
package app.geometry;

import app.geom.Point2;
import java.util.ArrayList;
import java.util.List;

/** The default edge path: ports at the node centres and no bends until they are added. */
public class Sorts implements EdgePath {
    private Point2 source = Point2.ORIGIN;
    private Point2 target = Point2.ORIGIN;
    private final List<Point2> points = new ArrayList<>();

    public Sorts() {
    }

    public Point2 getSourcePoint() {
        return source;
    }

    public Point2 getTargetPoint() {
        return target;
    }

    public void setSourcePoint(Point2 p) {
        source = p;
    }

    public void setTargetPoint(Point2 p) {
        target = p;
    }

    public int pointCount() {
        return points.size();
    }

    /**
     * Bends are indexed in the order addPoint appended them. An index outside 0 to pointCount()-1
     * throws from the backing ArrayList.
     */
    public Point2 getPoint(int i) {
        return points.get(i);
    }

    public void addPoint(double x, double y) {
        points.add(new Point2(x, y));
    }

    public void clearPoints() {
        points.clear();
    }
}
