package app.layout.router;

import app.geometry.Bounds;
import app.graph.ChainNode;
import app.graph.Cursor2;
import app.graph.Edge;
import app.graph.LinkedChain;
import app.graph.GroupMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Per-node bookkeeping of edge segments near the node, the side limits they place on neighbors,
 * and free intervals cached per orientation.
 */
class NodeBox {

  /**
   * Routable node assigned to this box.
   */
  private final RoutableNode owner;
  /**
   * Grid for alignment of channels.
   */
  private final BoundsProvider grid;
  
  /**
   * Chain of the node edges installed in this box.
   */
  private LinkedChain chain;
  
  /**
   * Chain of path segments of edge infos that are not horizontal.
   */
  private LinkedChain verticalChain;
  
  /**
   * Chain of path segments of horizontal edge infos.
   */
  private LinkedChain horizontalChain;
  
  /**
   * Minimal free distance assigned to the node.
   */
  private double spacing;
  
  /**
   * Cached list of free intervals for routes that are not vertical.
   */
  private List horizontalIntervals;
  
  /**
   * Cached list of free intervals for vertical routes.
   */
  private List verticalIntervals;
   
  /**
   * Left side index.
   */
  private static final int SIDE_LEFT = 0;
  
  /**
   * Top side index.
   */
  private static final int SIDE_TOP = 1;
  
  /**
   * Right side index.
   */
  private static final int SIDE_RIGHT = 2;
  
  /**
   * Bottom side index.
   */
  private static final int SIDE_BOTTOM = 3;
  
  /**
   * Cached limit positions of side channels.
   */
  private double[] limits;
  
  /**
   * Cached bounds of side channels.
   */
  private double[] bounds;
  
  /**
   * Dirty flags for side channels.
   */
  private boolean[] dirty;
  
  /**
   * List of neighboring nodes for each side.
   */
  private ArrayList[] sideLists;
  
  
  /**
   * Creates a new node box for specified node.
   */
  NodeBox(RoutableNode node, double minSpacing, BoundsProvider grid) {
    // Spacing is rounded up to whole grid cells, e.g. grid spacing 10 and minSpacing 15 give 20;
    // without a grid minSpacing is used as is.
    this.owner = node;
    this.grid = grid;

    // Include box spacing in the grid.
    this.spacing = grid != null ? grid.getSpacing() * Math.ceil(minSpacing / grid.getSpacing()) : minSpacing;
    
    // Limits start unbounded so the first tightening update always applies; bounds start at the
    // node box and every side starts dirty so the first tightenSide recomputes it.
    this.limits = new double[] { -Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
    this.bounds = new double[] { node.getMinX(), node.getMinY(), node.getMaxX(), node.getMaxY()};
    this.dirty =  new boolean[4];
    this.dirty[SIDE_LEFT] = dirty[SIDE_TOP] = dirty[SIDE_RIGHT] = dirty[SIDE_BOTTOM] = true;
  }
  
  
  private LinkedChain getVerticalChain() {
    if (verticalChain == null) {
      verticalChain = new LinkedChain();
    }
    return verticalChain;
  }
  
  private LinkedChain getHorizontalChain() {
    if (horizontalChain == null) {
      horizontalChain = new LinkedChain();
    }
    return horizontalChain;
  }
  
  /**
   * Sides are numbered clockwise from left, so adding 2 modulo 4 swaps left with right and top
   * with bottom, e.g. 1 (top) gives 3 (bottom).
   */
  private static int oppositeSide(int side) {
    return (side + 2) % 4;
  }
  
  /**
   * Left and top are the minimum-coordinate sides; right and bottom are the maximum ones.
   */
  private static boolean isMinSide(int side) {
    return side <= SIDE_TOP;
  }
  
  private static boolean isVertical(int side) {
    return (side == SIDE_TOP || side == SIDE_BOTTOM);
  }
  
  
  /**
   * Built once on first use, and never rebuilt afterwards. Nodes in the owner box, grown by
   * spacing on every side, are put on each side they lie wholly beyond. A diagonal neighbor lands
   * on two lists; one overlapping in both axes lands on none.
   */
  private ArrayList[] getSideLists() {  
    
    if (sideLists == null) {
      sideLists = new ArrayList[4];
      
      Bounds box = new Bounds(owner.getMinX() - spacing, owner.getMinY() - spacing, 
                              owner.getWidth() + 2 * spacing, owner.getHeight() + 2 * spacing);
      List nodes = findNodesIn(box);
      Iterator it = nodes.iterator();
      while (it.hasNext()) {
        RoutableNode node = (RoutableNode)it.next();
        // The query box contains the owner itself.
        if (owner == node) {
          continue;
        }
      
        // Non-strict comparisons, so a node touching the owner's edge still counts as a neighbor.
        if (owner.getMinX() >= node.getMaxX()) {
          addToSide(node, SIDE_LEFT);
        } 
        if (owner.getMaxX() <= node.getMinX()) {
          addToSide(node, SIDE_RIGHT);
        } 
        if (owner.getMinY() >= node.getMaxY()) {
          addToSide(node, SIDE_TOP);
        } 
        if (owner.getMaxY() <= node.getMinY()) {
          addToSide(node, SIDE_BOTTOM);
        } 
      }
    }
    return sideLists;
  } 
  
  private List findNodesIn(Bounds box) {
    if (owner.getNodeIndex() instanceof SpatialIndex) {
      return owner.getNodeIndex().queryNodes(box);
    } else {
      return owner.getNodeIndex().getNodes(box);
    }
  }
  
  /**
   * A side's list is created on its first neighbor; a side without neighbors stays null, which
   * callers check.
   */
  private void addToSide(RoutableNode node, int side) {
    ArrayList list = sideLists[side];
    if (list == null) {
      list = new ArrayList(3);
      sideLists[side] = list;
    }
    list.add(node);
  }
  
  private double sideCoordinate(RoutableNode node, int side) {
    switch (side) {
      case SIDE_LEFT:
        return node.getMinX();
      case SIDE_TOP:
        return node.getMinY();
      case SIDE_RIGHT:
        return node.getMaxX();
      default: // case SIDE_BOTTOM
        return node.getMaxY();
    }
  }
  
  public LinkedChain getChain() {
    return chain;
  }

  
  /**
   * Determines for each route whether it can be placed in the current free space.
   * The orientation is taken from the first route of the input array.
   */
  public boolean[] routeEdges(EdgeRoute[] routes, boolean[] fixedRoutes) {
    
      boolean[] feasible = new boolean[routes.length]; 
    
      // All routes are taken to share the orientation of the first, so the array must not be
      // empty; non-vertical routes use the horizontal channel.
      boolean horz = !routes[0].isVertical();
      
      // Horizontal channels depend on limits of vertical right/left channels.    
      clearCache(horz);
      
      // Compute free intervals for the routing direction if they are not cached.
      if (horz && horizontalIntervals == null) {
        // Computed after clearCache so the interval spans the freshly tightened bounds; a cached
        // list is reused until a bound moves or a segment is installed or removed.
        setFreeIntervals(new Interval(bounds[SIDE_LEFT], bounds[SIDE_RIGHT]), true);
      } else if (!horz && verticalIntervals == null) {
        setFreeIntervals(new Interval(bounds[SIDE_TOP], bounds[SIDE_BOTTOM]), false);
      }
      
      for (int i=0; i < routes.length; ++i) {
        List freeIntervals = horz ? horizontalIntervals : verticalIntervals;
        // A null fixedRoutes means no route is fixed; fixed routes skip grid alignment in
        // canPlace.
        boolean fixed = fixedRoutes != null && fixedRoutes[i];
        
        feasible[i] = canPlace(routes[i], freeIntervals, fixed);
      }
      return feasible;
  }
  
  
  /**
   * Determines for each route whether it can be placed in the free space that
   * remains besides the stored segments and the segments of the residual routes.
   */
  public boolean[] routeEdgesAgainst(EdgeRoute[] routes, List residualRoutes) {
    boolean[] feasible = new boolean[routes.length]; 
    
    EdgeRoute route;
    boolean horz;
    
    // Here horz is true for vertical routes, the inverse of routeEdges, so vertical routes are
    // tested against verticalChain and the top/bottom bounds.
    horz = routes[0].isVertical();
    
    // Copy the stored segments.
    LinkedChain storedChain = horz ? verticalChain : horizontalChain;
    // Residual segments go into a copy, so they never enter the stored chain.
    LinkedChain segmentChain = storedChain != null ? new LinkedChain(storedChain) : new LinkedChain();
    
    Iterator it = residualRoutes.iterator();
    while (it.hasNext()) {
      route = (EdgeRoute)it.next();

      // Only residual routes with the first route's orientation compete for the same channel.
      if (route.isVertical() != horz) {
        continue;
      }
      // Add segments of the residual routes with the same orientation.
      insertSegment(new PathSegment(route, grid), segmentChain);
    }

    // Tightens the bounds read below; the intervals computed here are not cached.
    clearCache(!horz);
    
    // Compute free intervals to place the edges.
    Interval side = horz ? new Interval(bounds[SIDE_TOP], bounds[SIDE_BOTTOM]) : 
                           new Interval(bounds[SIDE_LEFT], bounds[SIDE_RIGHT]);

    List freeIntervals = findFreeIntervals(side, segmentChain, !horz);
    
    for (int i=0; i < routes.length; ++i) {
      // Residual checks never treat a route as fixed, so it is always grid-aligned when a grid
      // exists.
      feasible[i] = canPlace(routes[i], freeIntervals, false);
    }
    return feasible;
  }

  
  /**
   * Rule: false when alignment fails, when the route span misses the side bounds, or when the
   * first free interval ending after the span start strictly encloses the span. Otherwise true,
   * including for an empty list. E.g. with free [0,10],[20,30], span [22,28] gives false and span
   * [20,28] gives true.
   */
  private boolean canPlace(EdgeRoute route, List freeIntervals, boolean fixed) {
    boolean horz = !route.isVertical(); // Channels are opposite to routing.

    // Interval should be aligned
    Interval interval = grid != null && !fixed ? grid.align(route.getInterval(), horz) :
                                                 route.getInterval();
    if (interval == null) {
      return false;
    }
    
    // Interval should be inside side channels.
    double start, end;
    // Clip the span to the current side bounds; a span wholly outside ends with start > end.
    start = Math.max(interval.getMin(), horz ? bounds[SIDE_LEFT] : bounds[SIDE_TOP]);
    end = Math.min(interval.getMax(), horz ? bounds[SIDE_RIGHT] : bounds[SIDE_BOTTOM]);
    
    if (start > end) {
      return false;
    }
      
    // The first interval that ends after the start decides.
    Iterator fit = freeIntervals.iterator();
    while (fit.hasNext()) {
      Interval free = (Interval)fit.next();
    
      // Relies on the free list being ordered by coordinate, as findFreeIntervals builds it.
      if (free.getMax() > start) { 
        return !(free.getMin() < start && free.getMax() > end);
      }
    }
    return true;
  }
  
  /**
   * Both sides of the pair are tightened in every call (the | does not short-circuit), so the
   * right (or bottom) side is tightened even when the left (or top) side moves.
   */
  private void clearCache(boolean leftRightSides) {
    if (leftRightSides) {
      if (tightenSide(SIDE_LEFT) | 
          tightenSide(SIDE_RIGHT)) {
      
        horizontalIntervals = null;
      }
    } else {
      if (tightenSide(SIDE_TOP) | 
          tightenSide(SIDE_BOTTOM)) {

        verticalIntervals = null;
      }      
    }
  }
  
  /**
   * Computes new limit for specified node box side by examining its position
   * and position of the neighboring boxes.
   * @return <code>true</code> if the side changed its position, <code>false</code> if side unchanged 
   *         or is not dirty and nothing needs to be done. 
   */
  private boolean tightenSide(int side) {
  
    // Check if side cache is dirty.
    if (!dirty[side]) {
      return false;
    }
    
    // Find the tightest position of the side among all neighbors.    
    double pos = sideCoordinate(owner, side);
    ArrayList sideList = getSideLists()[side];
    if (sideList != null) {
    
      for (int i=0; i < sideList.size(); ++i) {
        RoutableNode node = (RoutableNode)sideList.get(i);

        double nodeSide = node.getNodeBox().limits[side];
        if (isMinSide(side)) {
          pos = Math.max(pos, nodeSide);
        } else { // SIDE_RIGHT || SIDE_BOTTOM
          pos = Math.min(pos, nodeSide);
        }
      }
    }
    
    // Dirty is cleared only when the bound moves; an unchanged result keeps the side dirty, so it
    // is recomputed on every call until it moves.
    if (bounds[side] != pos) {
      bounds[side] = pos;
      dirty[side] = false;
      return true;
    } else {
      return false;
    }
  }
  
  

  /**
   * Adds new state to this box.
   */
  public void addNodeState(NodeEdges nodeEdges) {
  
    // Add new node state for edge.
    EdgeChannelState state = new EdgeChannelState(nodeEdges);
    Edge edge = nodeEdges.getEdge();
    
    // Add state into edge map.
    state.install();
    // Registration always appends, so adding states twice for one edge keeps both in its list.
    registerState(state, edge);
  }

  /**
   * The edge-states map must be registered with the graph under RouterConfig.edgeStatesKey, or the
   * get call throws; the per-edge list is created on first registration.
   */
  private static void registerState(EdgeChannelState state, Edge edge) {
    GroupMap statesMap = (GroupMap)edge.getGraph().getDataProvider(
                                    RouterConfig.edgeStatesKey);
    ArrayList edgeStates = (ArrayList)statesMap.get(edge);

    if (edgeStates == null) {
      edgeStates = new ArrayList(5);
      statesMap.set(edge, edgeStates);
    }
    edgeStates.add(state); // keep all states of the edge in a list
  }
  
  
  /**
   * Inserts edge into chain of path segments, keeping the chain ordered by
   * interval coordinates.
   * @return list node with inserted path segment.
   */
  private ChainNode insertSegment(PathSegment segment, LinkedChain segmentChain) {
    double start = segment.interval.getMin();
    double end = segment.interval.getMax();
    
    // Keep segment chain ordered by interval upper end.
    ChainNode nextEntry = segmentChain.firstCell();
    // Order is by upper end, with ties broken by lower end, and a duplicate goes after its equal.
    // E.g. inserting [1,8] into [0,5],[1,8],[2,8] skips the first two and lands before [2,8].
    Interval nextInterval = nextEntry != null ? ((PathSegment)nextEntry.getValue()).interval : null;
    
    // Skip segments with smaller end coordinate
    while (nextInterval != null && (
          nextInterval.getMax() < end || 
         (nextInterval.getMax() == end && nextInterval.getMin() <= start))) {
      
      nextEntry = nextEntry.next();
      nextInterval = nextEntry != null ? ((PathSegment)nextEntry.getValue()).interval : null;
    }
    if (nextEntry != null) {
      return segmentChain.insertBefore(segment, nextEntry);
    } else {
      return segmentChain.addLast(segment);
    }
  }
  

  /**
   * Computes the boundary coordinate on specified side.
   */  
  private double sideExtent(int side) {
  
    // Here horz is true for top/bottom, which read verticalChain. Left/top take the smallest
    // interval min and right/bottom the largest max. An absent or empty chain returns the starting
    // ±Double.MAX_VALUE.
    boolean horz = isVertical(side);
    boolean leftTop = isMinSide(side);
    
    double extent  = leftTop ? Double.MAX_VALUE : -Double.MAX_VALUE; 
      
    LinkedChain chain = horz ? verticalChain : horizontalChain;
    
    if (chain != null) {
      Iterator it = chain.iterator();
      while (it.hasNext()) {
        PathSegment segment = (PathSegment)it.next();
        
        if (leftTop) {
          extent = Math.min(extent, segment.interval.getMin());
        } else {
          extent = Math.max(extent, segment.interval.getMax());
        }
      }
    } 
    return extent;
  }

  
  /**
   * Update limit in specified direction.
   */
  private void updateLimit(int side, double value, boolean bothSides) {
    // Without bothSides a limit only tightens: left/top may only grow and right/bottom only
    // shrink. With bothSides any change is taken, which lets uninstall loosen a limit.
    double oldValue = limits[side];
    
    if (bothSides ? value != oldValue :
                    isMinSide(side) ? value > oldValue : 
                                      value < oldValue) {
      
      // Indicate new global limit on the side.
      limits[side] = value;
      
      // Mark the neighbors dirty if the opposite side is affected by the old or new limit.
      double nborValue = sideCoordinate(owner, oppositeSide(side));
      // cmp flips the comparison so one test serves both directions. E.g. for the left side with
      // owner maxX 100, old limit -MAX and new limit 120, 100 < 120 marks the neighbors dirty.
      int cmp = isMinSide(side) ? 1 : -1;
      
      if (cmp * nborValue < cmp * oldValue || cmp * nborValue < cmp * value) {
      
        markSideDirty(side);
      }
    }
  }
  
  
  /**
   * Nodes on the opposite list read this box's limit for the same side in tightenSide, so that
   * side is flagged on each of them.
   */
  private void markSideDirty(int side) {
    ArrayList sideList = getSideLists()[oppositeSide(side)];
    
    if (sideList != null) {
      for (int i=0; i < sideList.size(); ++i) {
      
        RoutableNode node = (RoutableNode)sideList.get(i);
        node.getNodeBox().dirty[side] = true;
      }
    }
  }
  
  /**
   * horz selects horizontalChain and horizontalIntervals; otherwise verticalChain and
   * verticalIntervals.
   */
  private void setFreeIntervals(Interval side, boolean horz) {
    List freeIntervals = findFreeIntervals(side, horz ? horizontalChain : verticalChain, horz);
    if (horz) {
      horizontalIntervals = freeIntervals;
    } else {
      verticalIntervals = freeIntervals;
    }
  }
  
  
  /**
   * Determines free intervals in specified swimlane based on stored list of occupied intervals.
   */
  private List findFreeIntervals(Interval side, List segmentChain, boolean horz) {
  
    if (segmentChain == null || segmentChain.isEmpty()) {
      // The shared immutable empty list, which canPlace treats as no conflict.
      return Collections.EMPTY_LIST;
    }
    
    LinkedChain freeChain = new LinkedChain();
       
    Interval limit = grid != null ? grid.align(side, horz) : side;
    if (limit == null) {
      // Side cannot be aligned, use an artificial interval which is large enough.
      freeChain.add(new Interval(side.getMin() - spacing, side.getMax() + spacing));
      // In this case the segments keep their previous start and end.
      return freeChain;
    }
    
    // Assign start and end positions to the segments.
    adjustSegments(segmentChain, limit, horz);
      
    Iterator it = segmentChain.iterator();
    while (it.hasNext()) {
        
        PathSegment segment = (PathSegment)it.next();
        
        // Only segments with less than twice the spacing between start and end are considered.
        if (segment.end - segment.start < 2 * spacing) {
        
          // Range where free interval can spread.
          double limitStart = segment.end - spacing;
          // A segment is crowded when end - start < 2*spacing, giving the range [end - spacing,
          // start + spacing]. E.g. start 10, end 25 and spacing 10 give [15, 20].
          double limitEnd = segment.start + spacing;
        
          // Merge segment with covered free intervals.
          ChainNode nextFreeEntry = null; 
          ChainNode freeEntry = freeChain.firstCell();
          
          freeSearch:
          while (freeEntry != null) {
        
            Interval free = (Interval)freeEntry.getValue();

            // Stop at the first free interval that starts at or after the range.
            if (free.getMin() >= limitEnd) {
              // Free intervals are kept ordered by min, so this entry is where the merged range
              // goes.
              nextFreeEntry = freeEntry;
              break freeSearch;
            } else if (free.getMax() > limitStart) {
              
              // Update searched limits.
              limitStart = Math.min(limitStart, free.getMin());
              // An overlapping interval is absorbed and its entry removed; an interval that only
              // touches the range is kept separate.
              limitEnd = Math.max(limitEnd, free.getMax());
              

              // Remove entry from the chain and continue.
              ChainNode entry = freeEntry;
              freeEntry = freeEntry.next();
              freeChain.removeCell(entry);
              continue freeSearch;
            } 
            // Picked interval is not relevant, continue searching.
            freeEntry = freeEntry.next();
          }
          
          Interval freeSpread = new Interval(limitStart, limitEnd);
          
          if (nextFreeEntry != null) {
              freeChain.insertBefore(freeSpread, nextFreeEntry);
          } else {
              freeChain.addLast(freeSpread);
          }
          } 
    }
    return freeChain;
  }
  


  /**
   * Adjusts edge segments to lie inside specified free interval with enough distance between them.
   */
  private void adjustSegments(List segmentChain, Interval limit, boolean horz) {

    // Find the start positions first. 
    // Collect segments in a chained list.
    LinkedChain chain = new LinkedChain(segmentChain);

    // Place the first segment at the side start and continue with the next segments.

      double pos = limit.getMin();
      // Forward pass: take the segment with the smallest interval min, then clamp pos into its
      // interval as its start. Advance pos by spacing, snapped up to the grid. E.g. spacing 10, no
      // grid, limit min 0 and intervals [0,50],[5,50] give starts 0 and 10.
      while (!chain.isEmpty()) {
          
        PathSegment segment = minStartSegment(chain, pos);
        
        // Segment should be placed after previous segment, but also should overlap with its interval.
        double start = Math.min(Math.max(pos, segment.interval.getMin()), segment.interval.getMax());
        segment.start = start;

        // Place following data as tight as possible, with conservative free space constraint.
        pos = start + spacing;
        
        // Rounding up keeps the next start on the grid and never closer than spacing.
        pos = snapUp(pos, horz);
      }
      
      
      // Now allocate segments from right-most ones. 
      // Start segment ordering from scratch.
        chain = new LinkedChain(segmentChain);
    pos = limit.getMax();

      // Backward pass mirrors the forward pass from the limit max. With limit max 100, the same
      // example gives ends 50 for [5,50] and 40 for [0,50].
      while (!chain.isEmpty()) {
        
        PathSegment segment = maxEndSegment(chain, pos);
        
        double end = Math.max(Math.min(pos, segment.interval.getMax()), segment.interval.getMin());
        segment.end = end;
          
        pos = end - spacing;      
          
        pos = snapDown(pos, horz);
      }
  }
  
  /**
   * Removes and returns the segment having interval with minimal start coordinate.
   * The search stops at the first segment starting at or before the bounds.
   */
  private PathSegment minStartSegment(LinkedChain chain, double bounds) {
    // Find segment with smallest start interval
    ChainNode minNode = null;
    // Called only while the chain is non-empty. Ties keep the earlier segment. The scan stops at
    // the first new minimum at or before bounds, which need not be the overall minimum.
    double minPos = Double.MAX_VALUE;
      
    ChainNode node = chain.firstCell();

    minSearch:
    while (node != null) {
      PathSegment cand = (PathSegment)node.getValue();
      
      if (cand.interval.getMin() < minPos) {
        minNode = node;
        minPos = cand.interval.getMin();
        
        if (minPos <= bounds) {
          break minSearch;
        }
      }
      node = node.next();
    }
    return (PathSegment)chain.removeCell(minNode); 
  }

  /**
   * Mirror of minStartSegment, scanning from the chain end; ties keep the later segment.
   */
  private PathSegment maxEndSegment(LinkedChain chain, double bounds) {
    // Find segment with largest end interval, starting at the chain end
    ChainNode maxNode = null;
    double maxPos = -Double.MAX_VALUE;
  
    ChainNode node = chain.lastCell();
      
    maxSearch:
    while (node != null) {
      PathSegment cand = (PathSegment)node.getValue();
 
      if (cand.interval.getMax() > maxPos) {
        maxNode = node;
        maxPos = cand.interval.getMax();
        
        if (maxPos >= bounds) {
          break maxSearch;
        }
      }
      node = node.previous();
    }
    return (PathSegment)chain.removeCell(maxNode);
  }
  
  /**
   * Rounds up to the next grid line from the origin, e.g. origin 5, spacing 10 and pos 17 give 25
   * (snapDown gives 15).
   */
  private double snapUp(double pos, boolean horz) {
    if (grid != null) {
      double begin = horz ? grid.getOriginX() : grid.getOriginY();
      return Math.ceil((pos - begin) / grid.getSpacing()) * grid.getSpacing() + begin;
    } 
    return pos;
  }

  private double snapDown(double pos, boolean horz) {
    if (grid != null) {
      double begin = horz ? grid.getOriginX() : grid.getOriginY();
      return Math.floor((pos - begin) / grid.getSpacing()) * grid.getSpacing() + begin;
    }
    return pos;
  }
  
  /**
   * Keeps extended information about edge path segments.
   */
  static class PathSegment
  {
    /**
     * Block the segment is registered for.
     */
    Block block;
    
    /**
     * Number of registrations.
     */
    int refCount;
    
    /**
     * Original interval.
     */
    final Interval interval;
    
    /**
     * Segment start coordinate.
     */
    double start;
    
    /**
     * Segment end coordinate.
     */
    double end;
    
    /**
     * The aligned interval is used only when the grid reports it can align; refCount starts at 1
     * for the creating registration.
     */
    PathSegment(EdgeInfo info, BoundsProvider grid) {
      
      this.interval = grid != null && grid.canAlign(info.getInterval(), info.isHorizontal()) ? 
                    grid.align(info.getInterval(), info.isHorizontal()) :
                    info.getInterval(); 
      this.refCount = 1;
    }
    
    
    /**
     * A non-vertical route is aligned as horizontal.
     */
    PathSegment(EdgeRoute route, BoundsProvider grid) {
      Interval interval = route.getInterval();
      this.interval = grid != null && grid.canAlign(interval, !route.isVertical()) ? 
                     grid.align(interval, !route.isVertical()) :
                     interval; 
      this.refCount = 1;
    }  

  }

  
  /**
   * Ties one NodeEdges to this box: its entry in the box chain plus one segment entry per edge
   * info, kept in edge-info order.
   */
  class EdgeChannelState {

    private final NodeEdges node;
    
    private ChainNode chainEntry;
    
    /** Chain entries of the path segments, one for each edge info */
    private List segments;
    /**
     *  Creates new edge channel state for specified node edges.
     */
    EdgeChannelState(NodeEdges node) {
      
      this.node = node;
    }

    void install() {
      if (chainEntry != null) {
        // Uninstall edge from channels, otherwise its segments
        // will be duplicated.
        uninstall();
      }
      // Register the node edges in the chain of this box.
      if (chain == null) {
        chain = new LinkedChain();
      }
      LinkedChain edges = node.getEdgeInfos();
      chainEntry = chain.addLast(node);
      
      // path segments for all edges
      segments = new ArrayList(edges.size());
      
      Iterator it2 = edges.iterator();
      while (it2.hasNext()) {
        EdgeInfo info = (EdgeInfo)it2.next();
        // attach edge to left or right region
        attachEdge(info, 
           info.isHorizontal() ? getHorizontalChain() : getVerticalChain());
        
        
        Interval interval = info.getInterval();
      
        if (info.isHorizontal()) {
            // A horizontal info tightens left to max + spacing and right to min - spacing, e.g.
            // [40,60] with spacing 10 gives left 70 and right 30.
            updateLimit(SIDE_LEFT, interval.getMax() + spacing, false);
            updateLimit(SIDE_RIGHT, interval.getMin() - spacing, false);
        } else {
              updateLimit(SIDE_TOP, interval.getMax() + spacing, false);
              updateLimit(SIDE_BOTTOM, interval.getMin() - spacing, false);
            }
          
          if (info.isHorizontal()) {
              horizontalIntervals = null;
          } else {
              verticalIntervals = null;
          }
        }
    }
    
    // Reuses the segment registered for the same block or inserts a new one.
    private void attachEdge(EdgeInfo info, LinkedChain segmentChain) {
            // Segments are shared per block: another info with the same non-null block raises
            // refCount and reuses the entry. A null block always gets a new segment.
            Block block = info.getBlock();
            if (block != null) {
              ChainNode entry = segmentChain.firstCell();
              
              while (entry != null) {
                PathSegment segment = (PathSegment)entry.getValue();
                if (segment.block == block) {
                  // Register segment to existing path segment. 
                  segment.refCount++; 
                  segments.add(entry);
                  return;
                }
                entry = entry.next();
              }
            }
            // No segment for the block found, create new interval and register it.
            PathSegment segment = new PathSegment(info, grid);
            segment.block = block;
            ChainNode entry = insertSegment(segment, segmentChain);
            segments.add(entry);
      }
    

    public Edge getOwner() {
      return node.getEdge();
    }    
    
    public NodeEdges getNode() {
      return node;
    }
    
    void uninstall() {
     
      if (chainEntry != null) { // otherwise was not installed
        // Uninstall edge states from states chain of this node box.
        chain.removeCell(chainEntry);
        chainEntry = null;

        // release the path segment entries of all edge infos
        LinkedChain edges = node.getEdgeInfos();
        // The iterator pairs with the cursor only if the edge infos are the same list, in the same
        // order, as at install.
        Iterator it2 = segments.iterator();
       
        for (Cursor2 cur = edges.cursor(); 
                cur.isValid();
                cur.next()) 
        {
          EdgeInfo info = (EdgeInfo)cur.current();
          // uninstall the path segments for this edge
          
          ChainNode entry = (ChainNode)it2.next();
          PathSegment segment = (PathSegment)entry.getValue(); 
          
          segment.refCount--;         
          // Only the last registration removes the segment and drops the cached intervals.
          if (segment.refCount == 0) {  // segment is no longer used
            if (info.isHorizontal()) {
              horizontalChain.removeCell(entry);
              horizontalIntervals = null;
            
              // recompute the limits from the remaining segments
              double limit = sideExtent(SIDE_LEFT) - spacing;
              updateLimit(SIDE_RIGHT, limit, true);
              limit = sideExtent(SIDE_RIGHT) + spacing;
              updateLimit(SIDE_LEFT, limit, true);
            } else {
              verticalChain.removeCell(entry);
              verticalIntervals = null;
              
              double limit = sideExtent(SIDE_TOP) - spacing;
              updateLimit(SIDE_BOTTOM, limit, true);
              limit = sideExtent(SIDE_BOTTOM) + spacing;
              updateLimit(SIDE_TOP, limit, true);
            }
          }
        }
        segments = null;
      }
    }
  }
}
