package app.draw;

import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.graph.Edge;

/**
 * {@link CustomConfiguration.HitTester HitTester} for edges.
 */
public class EdgeHitTester
    implements CustomConfiguration.HitTester
{
    public EdgeHitTester()
    {
    }

    /**
     * Returns <tt>true</tt> if <tt>x</tt>,<tt>y</tt> is a hit
     * for the <tt>Connector</tt>.  Points close to the start or end
     * point of the connector are no hit.
     *
     * @param connector the connector we are testing for a hit
     * @param bends the bends of the connector.
     * @param path the current <tt>GeneralPath</tt> for the edge.
     * @param x the queried x coordinate.
     * @param y the queried y coordinate.
     */
    public boolean hit(final Connector connector, final Context bends, final GeneralPath path, final double x, final double y)
    {
        if (!connector.isVisible()) return false;

        // basic collision detection
        boolean ret = hitSegmentIndex(connector, bends, path, x, y) > 0;
        
        // if we hit...
        if (ret) {
            // ... and we are near the start point ...
            if (connector.getSourcePoint().distanceSq(x, y) < 25d)
                // ... then we know we hit the tip and not the line
                return false;
            else if (connector.getTargetPoint().distanceSq(x, y) < 25d)
                // ... and we are near the end point ...
                // ... then we know we hit the tip and not the line
                return false;
            else
                return ret;
            
        }
        
        return ret;
    }

    /**
     * Returns the index of the path segment which lies within 5 pixels of
     * the point <tt>x</tt>, <tt>y</tt>.  If none, <tt>0</tt>
     * is returned.  For a self-loop with a single bend, <tt>1</tt> or
     * <tt>2</tt> tells on which side of the loop the point lies.
     *
     * @param connector the connector we are testing for a hit.
     * @param bends the bends of the connector.
     * @param path currently the <tt>GeneralPath</tt> for the edge.
     * @param x the queried x coordinate.
     * @param y the queried y coordinate.
     */
    public int hitSegmentIndex(final Connector connector, final Context bends, final GeneralPath path, final double x, final double y)
    {
        int ret = 0;
        
        final Edge edge = connector.getEdge();

        if ((edge != null && edge.isSelfLoop()) &&
            bends.size() == 1)
        {
            final Graph graph = (Graph)edge.getGraph();
            final Anchor2 box = graph.getAnchor(edge.getSource());

            if (box.contains(x, y))
                ret = 0;
            else {
                final Link bend = (Link)bends.first();
                
                final double x1 = bend.getX();
                final double y1 = bend.getY();

                final Point2D.Double startPoint = new Point2D.Double(x1, y1);

                final double x2 = connector.getSourcePort().computeX(box);
                final double y2 = connector.getSourcePort().computeY(box);

                final Point2D.Double endPoint = new Point2D.Double(x2, y2);
                final double r = endPoint.distance(startPoint);
                
                final double sz = r + 10;
                final Ellipse2D.Double outerCircle =
                    new Ellipse2D.Double((x1 + x2) / 2 - sz / 2, (y1 + y2) / 2 - sz / 2, sz, sz);

                if (outerCircle.contains(x, y)) {
                    final double sz2 = r > 10 ? r - 10 : 0;

                    if (sz2 > 0 && new Ellipse2D.Double((x1 + x2) / 2 - sz2 / 2, (y1 + y2) / 2 - sz2 / 2, sz2, sz2).contains(x, y))
                        ret = 0;
                    else {
                        // the sign of this cross product tells on which side of the
                        // line through the bend and the port the point lies
                        final double t2 = (x - x2) * (y1 - y2) + (y - y2) * (x2 - x1);
                        ret = t2 < 0 ? 1 : 2;
                    }
                }
                else
                    ret = 0;
            }
        }
        else {
            Point2D last = connector.getSourcePoint();
            // walk the segments from the start point through the
            // remaining bends to the end point

            double lx = last.getX();
            double ly = last.getY();
            
            final ArrayList inner = new ArrayList();
            // bends covered by the end nodes are left out; those at the
            // start shift the index of the first segment
            int i = 1 + skipCoveredEnds(connector, bends, inner);
            
            Iterator iter = inner.iterator();

            while (iter.hasNext()) {
                final Link bend = (Link)iter.next();
                final double cx = bend.getX();
                final double cy = bend.getY();

                final double distSq = Line2D.ptSegDistSq(lx, ly, cx, cy, x, y);

                // closer than 5 pixels to this segment
                if (distSq < 25)
                    return i;
                
                ++i;
                lx = cx;
                ly = cy;
            }

            last = connector.getTargetPoint();

            if (Line2D.ptSegDistSq(lx, ly, last.getX(), last.getY(), x, y) < 25)
                ret = i;
        }
        
        return ret;
    }

    private static int skipCoveredEnds(final Connector connector, final Context bends, ArrayList list)
    {
        int i = 0;
        list.clear();
        list.addAll(bends);
        
        // drop the bends inside the start node and count them
        Anchor2 anchor = connector.getSourceNode();
        
        while (!list.isEmpty()) {
            final Link bend = (Link)list.get(0);
            
            if (anchor.contains(bend.getX(), bend.getY())) {
                list.remove(bend);
                i++;
            }
            else
                break;
        }
        
        // now from the end node
        Collections.reverse(list);
        anchor = connector.getTargetNode();

        while (!list.isEmpty()) {
            final Link bend = (Link)list.get(0);
            
            if (anchor.contains(bend.getX(), bend.getY())) {
                list.remove(bend);
            }
            else
                break;
        }
        
        // put it back
        Collections.reverse(list);

        return i;
    }
}
