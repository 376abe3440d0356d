package app.draw;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import app.graph.Edge;

/**
 * {@link CustomConfiguration.RouteSelector RouteSelector} for edges.
 * <p>
 * A self-loop without bends gets one bend above its node; a self-loop
 * with a single bend is routed as a loop, all other edges are routed
 * the usual way.
 */
public class EdgeRouter
    implements CustomConfiguration.RouteSelector
{
    public EdgeRouter()
    {
    }

    /**
     * Route the connector.
     *
     * @param connector the connector to route.
     * @param bends the bends of the connector.
     * @param path the current <tt>GeneralPath</tt> of the edge.
     * @param source the start point of the route.
     * @param destination the end point of the route.
     */
    public byte route(final Connector connector, final Context bends, final GeneralPath path, final Point2D source, final Point2D destination)
    {
        // determine if this should be a self-connected edge
        
        boolean loop = false;
        final Edge edge = connector.getEdge();

        if (edge.isSelfLoop()) {
            if (bends.isEmpty()) {
                // add a bend above the node
                
                final Anchor2 box = connector.getSourceNode();
                final double x = connector.getSourcePort().computeX(box);
                final double y = connector.getSourcePort().computeY(box) - 10 - box.getHeight();
                
                connector.addPoint(x, y);
            }
            
            if (bends.size() == 1)
                loop = true;
        }

        if (loop)
            return RouteSolver.routeSelfLoop(connector, path, source, destination);
        else
            return RouteSolver.route(connector, path, source, destination);
    }
}
