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
     * @param e the connector to route.
     * @param context the bends of the connector.
     * @param path the current <tt>GeneralPath</tt> of the edge.
     * @param source the start point of the route.
     * @param destination the end point of the route.
     */
    public byte route(final Connector e, final Context context, final GeneralPath path, final Point2D source, final Point2D destination)
    {
        // determine if this should be a self-connected edge
        
        boolean deblock = false;
        final Edge ae = e.getEdge();

        if (ae.isSelfLoop()) {
            if (context.isEmpty()) {
                // add a bend above the node
                
                final Anchor2 target = e.getSourceNode();
                final double x = e.getSourcePort().computeX(target);
                final double y = e.getSourcePort().computeY(target) - 10 - target.getHeight();
                
                e.addPoint(x, y);
            }
            
            if (context.size() == 1)
                deblock = true;
        }

        if (deblock)
            return RouteSolver.routeSelfLoop(e, path, source, destination);
        else
            return RouteSolver.route(e, path, source, destination);
    }
}
