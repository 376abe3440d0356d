/*
 * Models a connector whose route runs through an ordered list of link points and can be drawn
 * straight or curved. The curved flag is copied only from another CurvedConnector2, and it marks
 * the connector dirty only when its value changes. The editing methods add and remove link points
 * and mark the connector dirty, so that the path is rebuilt later. findSegment, computeBounds and
 * intersects walk the link points between the two end points; the first two defer to the inherited
 * code for a self loop with fewer than two points. buildPath chooses self-loop, curved or straight
 * routing, and the stream format stores the flag after the inherited data.
 */
package app.draw;

import app.graph.ChainNode;
import app.geometry.Bounds;
import app.io.FormatException;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CurvedConnector2 extends Connector {
    private boolean curved;

    public CurvedConnector2() {
        curved = false;
    }

    public CurvedConnector2(Connector conn) {
        super(conn);
        if ((conn instanceof CurvedConnector2))
            curved = ((CurvedConnector2) conn).isCurved();
        else
            curved = false;
    }

    public Connector createCopy(Connector conn) {
        return new CurvedConnector2(conn);
    }

    public void setCurved(boolean f) {
        if (f == curved)
            return;
        curved = f;
        markDirty();
    }

    public boolean isCurved() {
        return curved;
    }

    public Link insertPoint(double x, double y, Link ref, int side) {
        Link pt = new Link(this, x, y);
        linkPoint(pt, ref, side);
        return pt;
    }

    /**
     * Side 0 inserts pt before ref, and any other side inserts it after ref. When ref is the last
     * point, the last cell is used directly for a before-insert. When ref is the first point, the
     * first node is used directly for an after-insert. Every other ref is looked up by node.
     */
    public void linkPoint(Link pt, Link ref, int side) {
        if (side == 0) {
            if (points.size() > 0 && ref == points.last())
                points.insertBefore(pt, points.lastCell());
            else points.insertBefore(pt, points.findNode(ref));
        } else {
            if (points.size() > 0 && ref == points.first()) {
                points.insertAfter(pt, points.firstNode());
            } else points.insertAfter(pt, points.findNode(ref));
        }
        markDirty();
    }

    /**
     * findSegment numbers segments from 1, and segment idx ends at point idx - 1, so the new point
     * goes just before it. For example, with two points a hit on segment 2 inserts between them. A
     * miss (0), or the last segment into the target (size + 1), falls back to addPoint.
     */
    public Link addPointAt(double x, double y) {
        int idx = findSegment(x, y);
        if (idx > 0 && idx <= points.size())
            return insertPoint(x, y, (Link) points.get(idx - 1), 0);
        else
            return addPoint(x, y);
    }

    public Link removePoint(Link point) {
        points.remove(point);
        markDirty();
        return point;
    }

    /**
     * Segment 1 runs from the source point to the first link point, and segment pointCount + 1
     * runs from the last link point to the target. A hit needs a squared distance under 25, that
     * is, within 5 units. The first segment that hits wins, and a miss on all of them returns 0.
     * The path is updated first when dirty, so the end points are current.
     */
    public int findSegment(double x, double y) {
        if (getEdge().isSelfLoop() && pointCount() < 2)
            return super.findSegment(x, y);

        // make sure the path is up to date
        if (isDirty())
            updatePath();

        Point2D p0 = getSourcePoint();
        double prevx = p0.getX();
        double prevy = p0.getY();
        int segCnt = 1;
        ChainNode n = points.firstNode();
        while (n != null) {
            Link bend = (Link) n.value();
            double x2 = bend.getX();
            double y2 = bend.getY();

            double d = Line2D.ptSegDistSq(prevx, prevy, x2, y2, x, y);
            if (d < 25)
                return segCnt;

            prevx = x2;
            prevy = y2;
            ++segCnt;
            n = n.next();
        }
        Point2D p2 = getTargetPoint();
        double d = Line2D.ptSegDistSq(prevx, prevy, p2.getX(), p2.getY(), x, y);
        if (d < 25.0)
            return segCnt;
        else
            return 0;
    }

    /**
     * The self-loop case adds its single point, if there is one, to the inherited box.
     */
    Rectangle2D.Float computeBounds(Rectangle2D.Float box) {
        // with fewer than two points the inherited bounds are used,
        // extended by the single point if there is one
        if (getEdge().isSelfLoop() && pointCount() < 2) {
            box = super.computeBounds(box);
            if (pointCount() == 1) {
                Link bend = points.firstPoint();
                box.add(bend.getX(), bend.getY());
            }
            return box;
        }

        // start at the target point and walk through the link points
        Point2D prev = getTargetPoint();
        // The box passed in is reused when it is not null, and it is reset to a 1 by 1 frame at
        // the target point.
        if (box != null)
            box.setFrame(prev.getX(), prev.getY(), 1, 1);
        else
            box = new Rectangle2D.Float((float) prev.getX(), (float) prev.getY(), 1, 1);
        ChainNode n = points.firstNode();
        while (n != null) {
            Link bend = (Link) n.value();
            box.add(bend.getX(), bend.getY());
            n = n.next();
        }

        Anchor srcOffsets = getSourceOffsets();
        Anchor dstOffsets = getTargetOffsets();

        // peg the endpoints to the source/dest nodes
        srcOffsets.extendBounds(box, getSourceBox());
        dstOffsets.extendBounds(box, getTargetBox());

        // also include the bounds of the visible labels
        double x_leftmost = box.getX();
        double x_rightmost = x_leftmost + box.getWidth();
        double y_highest = box.getY();
        double y_lowest = y_highest + box.getHeight();
        // Only visible labels that have non-empty text or an icon widen the box. The label boxes
        // are unioned by hand into the four extremes, and the frame is set once at the end.
        for (int i = labelCount() - 1; i >= 0; --i) {
            EdgeLabel label = getLabel(i);
            if (label.isVisible()) {
                String s = label.getText();
                if (s.length() != 0 || label.getIcon() != null) {
                    Bounds labelBox = label.getBounds();
                    x_rightmost = Math.max(labelBox.x + labelBox.width, x_rightmost);
                    x_leftmost = Math.min(labelBox.x, x_leftmost);
                    y_lowest = Math.max(labelBox.y + labelBox.height, y_lowest);
                    y_highest = Math.min(labelBox.y, y_highest);
                }
            }
        }
        box.setFrame(x_leftmost, y_highest, x_rightmost - x_leftmost, y_lowest - y_highest);
        return box;
    }

    /**
     * The cached bounds reject a rectangle only when the connector is not dirty. The checks go
     * from the cheap point tests to the labels, and then to the segments. Segments are tested as
     * straight lines between consecutive points, whatever the curved flag says.
     */
    public boolean intersects(Rectangle2D rect, boolean labels) {
        if (!isDirty() && cachedBounds != null && !cachedBounds.intersects(rect))
            return false;

        // check interior points first
        if (points.size() > 0) {
            for (ChainNode n = points.firstNode(); n != null; n = n.next()) {
                Link bend = (Link) n.value();
                if (rect.contains(bend.getX(), bend.getY()))
                    return true;
            }
        }

        // check endpoints
        Point2D p2 = getTargetPoint();
        if (rect.contains(p2))
            return true;
        Point2D p1 = getSourcePoint();
        if (rect.contains(p1))
            return true;

        // check labels
        if (labels) {
            for (int i = labelCount() - 1; i >= 0; --i) {
                EdgeLabel label = getLabel(i);
                if (label.isVisible()) {
                    String s = label.getText();
                    if (s.length() != 0 || label.getIcon() != null) {
                        Bounds labelBox = label.getBounds();
                        if (rect.intersects(labelBox.x, labelBox.y, labelBox.width, labelBox.height))
                            return true;
                    }
                }
            }
        }

        // check lines
        double prevx = p1.getX();
        double prevy = p1.getY();
        if (points.size() > 0) {
            for (ChainNode i = points.firstNode(); i != null; i = i.next()) {
                Link bend = (Link) i.value();
                if (rect.intersectsLine(prevx, prevy, bend.getX(), bend.getY()))
                    return true;
                prevx = bend.getX();
                prevy = bend.getY();
            }
        }
        return rect.intersectsLine(prevx, prevy, p2.getX(), p2.getY());
    }

    /**
     * A self loop with no points gets a lasting drop point at the source anchor's x, 10 units plus
     * the box height above the anchor's y. For example, an anchor y of 100 and a box height of 40
     * put it at y 50. With that point added, later builds take the one-point self-loop branch.
     * Self-loop routing wins over the curved flag.
     */
    protected byte buildPath(Point2D src, Point2D dest) {
        boolean lengthen = false;
        if (getEdge().isSelfLoop()) {
            if ( pointCount() == 0 ) {
                // place a drop point above the source box
                Anchor2 box = getSourceBox();
                double xpos1 = getSourceOffsets().computeX(box);
                double ypos1 = getSourceOffsets().computeY(box) - 10.0 - box.getHeight();
                addPoint(xpos1, ypos1);
                lengthen = true;
            } else if (pointCount() == 1) {
                lengthen = true;
            }
        }

        if (lengthen)
            return RouteSolver.routeSelfLoop(this, path, src, dest);
        else if (curved)
            return RouteSolver.routeCurved(this, path, src, dest);
        else
            return RouteSolver.route(this, path, src, dest);
    }

    public void appendOutline(PathSink sink) {
        sink.append(getOutline().getPathIterator(null));
    }

    /**
     * The version byte 1 comes first, then the inherited data, then the flag. readData relies on
     * this order.
     */
    public void writeData(ObjectOutputStream oos) throws IOException {
        oos.writeByte(1);
        super.writeData(oos);
        oos.writeBoolean(curved);
    }

    /**
     * Version 0 streams carry no flag, so curved reads as false. Any other version throws
     * FormatException before the inherited data is read.
     */
    public void readData(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        byte version = ois.readByte();
        switch (version) {
            case 0:
                super.readData(ois);
                curved = false;
                break;
            case 1:
                super.readData(ois);
                curved = ois.readBoolean();
                break;
            default:
                throw new FormatException();
        }
    }

}
