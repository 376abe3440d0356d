package app.geometry;

import app.geom.Point2;

/** The path of an edge: port offsets relative to the end nodes' centres, and absolute bends. */
public interface EdgePath {
    Point2 getSourcePoint();

    Point2 getTargetPoint();

    void setSourcePoint(Point2 p);

    void setTargetPoint(Point2 p);

    int pointCount();

    Point2 getPoint(int i);

    void addPoint(double x, double y);

    void clearPoints();
}
