/*
 * Supplies the distance part of the routing cost: a heuristic estimate from a path entry to the
 * nearest candidate side of the target node, and a penalty for each step from an entry's origin to
 * the next border. startSearch takes the bounds grid, beginNode refills the candidate routes and
 * the distance scale for each edge, and endSearch drops both. An entry's origin is found by
 * projecting routes down its parent chain with combine and is cached on the entry. Both costs are
 * divided by the search's distance unit and multiplied by that scale.
 */
package app.layout.router;

import app.layout.Blockage;
import app.geom.Point2;

import java.util.ArrayList;
import java.util.List;

class PenaltyHeuristic extends NodeKeys {

    private ArrayList candidates;
    private BoundsProvider grid;
    private double scale;
    /**
     * Grid deviation computed by addPenalty and read by penaltyCost, so it holds the value from
     * the latest addPenalty call.
     */
    private double penalty;

    protected void endSearch() {
        super.endSearch();
        this.candidates = null;
        this.grid = null;
    }

    protected void startSearch(RoutingContext context) {
        super.startSearch(context);
        this.grid = context.getRouting().getBoundsProvider();
        this.candidates = new ArrayList();
    }

    protected void beginNode(NetworkView view) {
        super.beginNode(view);
        fillCandidates(view, candidates);
        scale = getSearchState().getConfiguration().getCostSettings().getDistancePenalty();
    }

    /**
     * Gathers the routes the search aims for on the target node. Each blockage of the current edge
     * gives either a zero-length point at its fixed location or its side trimmed by the spacing. A
     * side mask of 255, or no blockages at all, leaves the list empty, and then all four sides are
     * used, trimmed.
     */
    static void fillCandidates(NetworkView view, ArrayList candidates) {

        final boolean DEBUG = RouterConfig.DEBUG;
        NodeData data = view.getNodeData();
        final double gap = data.getSpacing();
        // Ends are trimmed only when both the margin parameter and the spacing are positive.
        final boolean margin = data.getParams().getMargin() > 0 && gap > 0;

        RoutableNode targetNode = view.getTargetNode();
        candidates.clear();
        LayerListener listener = view.getListeners().listenerFor(view.getCurrentEdge());
        List blockages = listener != null ? listener.getBlockages(false) : null;
        if (blockages != null && !blockages.isEmpty()) {
            for (Blockage blockage : (List<Blockage>) blockages) {
                // A side mask of 255 drops the candidates gathered so far
                if (blockage.getSideMask() == 255) {
                    candidates.clear();
                    break;
                }
                EdgeRoute side = targetNode.routeFor(RoutableNode.Side.of(blockage));
                // A fixed blockage yields a zero-length route at its coordinate along that side: the
                // x value for a horizontal side, y otherwise.
                if (blockage.hasFixedLocation()) {
                    Point2 p = listener.getLocation(blockage, false);
                    double v = side.isHorizontal() ? p.getX() : p.getY();
                    candidates.add(new EdgeRoute(v, v, side.getPosition(), side.isHorizontal()));
                    continue;
                }
                candidates.add(trimEnds(side, margin, gap));
                if (DEBUG) break;
            }
        }
        if (candidates.isEmpty()) {
            EdgeRoute north = targetNode.routeFor(RoutableNode.Side.NORTH);
            EdgeRoute east = targetNode.routeFor(RoutableNode.Side.EAST);
            EdgeRoute west = targetNode.routeFor(RoutableNode.Side.WEST);
            EdgeRoute south = targetNode.routeFor(RoutableNode.Side.SOUTH);
            candidates.add(trimEnds(north, margin, gap));
            candidates.add(trimEnds(east, margin, gap));
            candidates.add(trimEnds(south, margin, gap));
            candidates.add(trimEnds(west, margin, gap));
        }
    }

    /**
     * Shortens a route by gap at each end when trimming is on and the route is longer than twice
     * the gap. For example, 0..100 with gap 10 becomes 10..90, while a length of 15 with gap 10 is
     * returned unchanged.
     */
    private static EdgeRoute trimEnds(EdgeRoute route, boolean trim, double gap) {
        if (trim && route.getLength() > (gap * 2)) {
            double low = route.getMin() + gap;
            double high = route.getMax() - gap;
            return new EdgeRoute(low, high, route.getPosition(), route.isHorizontal());
        } else {
            return route;
        }
    }

    void addPenalty(PathEntry from, RoutableNode to,
                    EdgeRoute[] borders, NodeEdges[] outgoing,
                    double[] baseCosts, double[] costs) {

        // Entries without a segment report zero and return without reaching the superclass's
        // penalty handling.
        if (from.getSegment() == null) {
            setCost("distance penalty", 0d, false);
            return;
        }

        penalty = 0;
        // The grid term is added only for an outgoing edge of type 3. It is twice how far the
        // border's position deviates on the side of the start node that has the border's
        // orientation.
        if (grid != null && outgoing[0].getType() == 3) {
            final EdgeRoute side = pickSide(from.getNode(), borders[0].isHorizontal());
            if (grid.isOnGrid(side)) {
                penalty += 2 * grid.deviation(borders[0].getPosition(), side);
            }
        }

        super.addPenalty(from, to, borders, outgoing, baseCosts, costs);
    }

    protected double penaltyCost(PathEntry path, RoutableNode to, EdgeRoute border, NodeEdges out, double base) {
        double result = penalty;
        final EdgeRoute pathEnd = originOf(path);
        if (pathEnd != null) {
            // The step cost is the distance from the path's origin to the closest place on the
            // border that the origin can reach.
            result += pathEnd.distanceTo(combine(border, pathEnd));
        }
        // Normalize by the distance unit
        result /= getSearchState().getDistanceUnit();
        // For example, penalty 0, distance 30, unit 10 and scale 2 give 30 / 10 * 2 = 6.
        result *= scale;
        reportCost("distance penalty", result, false);
        return result;
    }

    /**
     * The result always lies on the line of route; origin only decides where on it.
     */
    private EdgeRoute combine(EdgeRoute route, EdgeRoute origin) {

        EdgeRoute result;

        if (route.isHorizontal() == origin.isHorizontal()) {
            // The origin is passed first and the border second, so the helpers place the result on
            // the border's line.
            result = combineSameSide(origin, route);
        } else {
            result = combineOpposite(origin, route);
        }

        return result;
    }

    /**
     * Projects nextRt onto pathRt's line at pathRt's position. A point is clamped into pathRt's
     * interval, disjoint ranges collapse to pathRt's end nearest to nextRt, and overlapping ranges
     * keep their overlap. A grid that pathRt lies on snaps each point found.
     */
    private EdgeRoute combineSameSide(EdgeRoute nextRt, EdgeRoute pathRt) {
        final boolean side = pathRt.isHorizontal();
        final double x = pathRt.getPosition();
        EdgeRoute result;
        if (nextRt.getLength() == 0) {
            double next = pathRt.getInterval().clamp(nextRt.getMin());
            if (grid != null && grid.isOnGrid(pathRt)) {
                next = grid.clamp(next, pathRt);
            }
            result = new EdgeRoute(next, next, x, side);
            return result;
        }
        // Intersect the intervals of both routes
        Interval overlap = Interval.intersect(nextRt.getInterval(), pathRt.getInterval());
        if (overlap == null) {
            // The nearer end of nextRt is taken. For example, with pathRt 0..50, nextRt 60..80
            // gives 60, clamped to 50, and nextRt -30..-10 gives -10, clamped to 0.
            double nearest = nextRt.getMin() > pathRt.getMax() ? nextRt.getMin() : nextRt.getMax();
            double left = pathRt.getInterval().clamp(nearest);
            if (grid != null && grid.isOnGrid(pathRt)) {
                left = grid.clamp(left, pathRt);
            }
            result = new EdgeRoute(left, left, x, side);
            return result;
        }
        if (grid == null) {
            result = new EdgeRoute(overlap, x, side);
            return result;
        }
        // The grid restricts the overlap when it can. Otherwise the result collapses to a point
        // snapped onto the grid, or keeps the whole overlap when the path is off the grid.
        if (grid.canRestrict(overlap, !side)) {
            overlap = grid.restrict(overlap, !side);
            result = new EdgeRoute(overlap, x, side);
        } else if (grid.isOnGrid(pathRt)) {
            double next = grid.clamp(nextRt.getMin(), pathRt);
            result = new EdgeRoute(next, next, x, side);
        } else {
            result = new EdgeRoute(overlap, x, side);
        }
        return result;
    }

    private EdgeRoute combineOpposite(EdgeRoute nextRt, EdgeRoute pathRt) {
        // A perpendicular route meets pathRt at its own position, clamped into pathRt's interval.
        // For example, a vertical origin at x=20 against a horizontal 0..50 route gives the point
        // 20, and one at x=70 gives 50.
        double next = pathRt.getInterval().clamp(nextRt.getPosition());
        if (grid != null && grid.isOnGrid(pathRt)) {
            next = grid.clamp(next, pathRt);
        }
        return new EdgeRoute(next, next, pathRt.getPosition(), pathRt.isHorizontal());
    }

    /**
     * Returns the cached origin, or resolves it through the parent chain and caches it. An entry
     * whose chain cannot be resolved falls back to its own route, and that fallback is not cached.
     */
    private EdgeRoute originOf(PathEntry entry) {
        EdgeRoute base = entry.getOrigin();
        if (base == null) {
            base = resolveOrigin(entry);
            if (base != null) {
                entry.setOrigin(base);
                if (RouterConfig.DEBUG) base = entry.getRoute();
            } else {
                base = entry.getRoute();
            }
        }
        return base;
    }

    /**
     * Recursion climbs to the root. An entry without a parent yields null here, so originOf gives
     * the root its own route.
     */
    private EdgeRoute resolveOrigin(PathEntry entry) {
        EdgeRoute parentOrigin;
        PathEntry parent = entry.getParent();
        if (parent != null) {
            parentOrigin = originOf(parent);
        } else {
            return null;
        }
        // Return combination
        return parentOrigin != null ? combine(entry.getRoute(), parentOrigin) : null;
    }

    /**
     * Minimum distance from the entry's origin to any candidate route, or 0 when there are no
     * candidates.
     */
    protected double heuristicCost(PathEntry entry) {
        final boolean DEBUG = RouterConfig.DEBUG;
        double result = 0d;
        if (!candidates.isEmpty()) {
            result = Double.MAX_VALUE;
            EdgeRoute origin = originOf(entry);
            for (int i = 0, n = candidates.size(); i < n; i++) {
                EdgeRoute target = (EdgeRoute) candidates.get(i);
                double diff = origin.distanceTo(target);
                if (diff < result) {
                    result = diff;
                    if (DEBUG) break;
                }
            }
        }
        double reduce = (result / getSearchState().getDistanceUnit()) * scale;
        // The reported figure is normalized but not scaled. For example, distance 40, unit 10 and
        // scale 0.5 report 4 and return 2.
        reportCost("HEUR distance penalty", result / getSearchState().getDistanceUnit(), true);
        return reduce;
    }

    /**
     * A horizontal border selects the north side, and any other border the west side.
     */
    private EdgeRoute pickSide(RoutableNode node, boolean horizontal) {
        return node.routeFor(horizontal ? RoutableNode.Side.NORTH : RoutableNode.Side.WEST);
    }


}
