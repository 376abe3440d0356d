/*
 * Assigns each network node a coordinate that does not decrease along the node order, stays within
 * the node's range and keeps apart nodes whose extents come within DEFAULT_GAP of each other.
 * computeLayout rebuilds a constraint graph and per-node weights, then places nodes greedily, one
 * after another, under up to four increasingly demanding modes: no spacing, the default gap,
 * per-node weights, and snapping to bounds. It picks a result by feasibility. improve reorders the
 * network's own node list, tries the moves each Span proposes and keeps a reorder only when the
 * new Layout ranks better. refine then fixes final positions, least slack first, narrowing every
 * other node's start/end window after each one. alignToNeighbors is a separate static pass, and
 * graphNodes, indexMap and weights describe the node order in force at the last computeLayout
 * call.
 */
package app.layout.router;

import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.Node2;
import app.graph.GroupMap;
import app.graph.Settings;
import app.util.AbortMonitor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class PositionSolver {
  /**
   * When true, findPosition adds half a division for each side of a stretch that runs to the end
   * of the network, so such nodes keep a margin instead of landing on the outer boundary.
   */
  private boolean centered = true;
  
  private final Network network;
  
  /**
   * Read once from the network and handed to every snap, canSnap and findSlot call on the bounds
   * provider.
   */
  private final boolean reversed;
  
  /**
   * May be null; then computeLayout never builds the snapping mode, and resolve never looks for a
   * slot.
   */
  private final BoundsProvider bounds;
  
  /**
   * Tolerance used when a fixed node slightly overshoots its max, when start/end windows come out
   * slightly negative, in refine's range check and as findPosition's slack threshold.
   */
  private static final double EPSILON = 0.000001D;
  
  /**
   * Serves three purposes: extents closer than this get a constraint edge, it is the gap in
   * spacing-only mode, and it is added to the latest earlier neighbour to get the spaced lower
   * bound.
   */
  private static final double DEFAULT_GAP = 2.5D;
  
  /**
   * Rebuilt on every computeLayout call, with one node per network index; edges only run from a
   * lower index to a higher one.
   */
  private Settings constraintGraph;
  
  private GroupMap indexMap;
  
  private Node2[] graphNodes;
  
  private RoutingContext context;
  
  /**
   * Indexed by network node index, not by position, so SwappedOrder lookups first map a position
   * to a node.
   */
  private double[] weights;
  
  /**
   * Identity order, used wherever the current node list is evaluated as it stands.
   */
  private final NodeOrder order;
  
  private final AbortMonitor monitor;
  
  PositionSolver(Network network, RoutingContext context) {
    this.network = network;
    this.context = context;
    this.reversed = network.isReversed();
    this.bounds = context.getConfig().getBounds();
    this.order = new NodeOrder();
    this.monitor = AbortMonitor.forGraph(context.getGraph());
  }
  
  public boolean isCentered() {
    return this.centered;
  }
  
  public void setCentered(boolean centered) {
    this.centered = centered;
  }
  
  /**
   * Repeatedly tries to move single nodes to other positions in the node order
   * and keeps every move that yields a better layout.
   */
  public Layout improve() {
    boolean debug = RouterConfig.DEBUG;
    List<NetworkNode> nodes = this.network.getNodes();
    // Baseline for comparison; each trial reorder is measured against the best layout kept so far.
    Layout layout = computeLayout(false);
    boolean improved = true;
    outer: while (true) {
      boolean movable = layout.hasMovable();
      // A pass only starts if some span proposes a move and the previous pass kept a move; a true
      // result from the monitor check also ends the passes.
      pass: while (movable && improved && !this.monitor.check()) {
        improved = false;
        // Spans belong to the layout being improved; after a kept move, the outer loop restarts
        // with the new layout's spans.
        ArrayList<Span> spans = layout.ranges;
        Span span = spans.get(0);
        int next = 1;
        while (true) {
          if (span != null) {
            movable = span.isMovable();
            if (debug)
              break;
            if (!movable) {
              // Non-movable spans are skipped; their target and end are both -1.
              span = (next < spans.size()) ? spans.get(next++) : null;
              if (!debug)
                continue;
            }
          }
          spanLoop: while (span != null) {
            int from = 0;
            int to = 0;
            int left = 0;
            int right = 0;
            boolean swap;
            // A span whose end is set moves the node at start to end. Otherwise it moves node to
            // target, and target cannot be -1 because the span is movable.
            if (span.end < 0) {
              from = span.node;
              to = span.target;
              if (!debug) {
                swap = true;
              } else {
                left = span.start;
                right = span.end;
                swap = false;
              }
            } else {
              left = span.start;
              right = span.end;
              swap = false;
            }
            attempt: while (true) {
              if (swap) {
                // Trial move on the live node list. For example, with [A,B,C,D], from 3 and to 1,
                // D is removed and reinserted to give [A,D,B,C].
                nodes.add(to, nodes.remove(from));
                // computeLayout rebuilds the graph and weights from the reordered list, so the
                // candidate reflects the new order.
                Layout candidate = computeLayout(false);
                if (candidate.isBetterThan(layout)) {
                  layout = candidate;
                  improved = true;
                  // The move stays in the node list. The outer loop recomputes movability and
                  // starts a new pass over the new layout's spans.
                  if (!debug)
                    continue outer;
                }
                // Undoes the trial. Removing index 1 from [A,D,B,C] and reinserting D at 3
                // restores [A,B,C,D], so a rejected move leaves the order unchanged.
                nodes.add(from, nodes.remove(to));
                span = (next < spans.size()) ? spans.get(next++) : null;
                do {
                  if (span == null)
                    continue spanLoop;
                  movable = span.isMovable();
                  if (debug)
                    continue pass;
                  if (movable)
                    continue spanLoop;
                  // left and right only serve here as the bound for fetching the next span; the
                  // loop skips non-movable spans until a movable one or the end of the list.
                  left = next;
                  right = spans.size();
                  if (debug) {
                    swap = false;
                    continue attempt;
                  }
                  span = (left < right) ? spans.get(next++) : null;
                } while (!debug);
                return layout;
              }
              // For spans with an end, start is below end, because findRange searches end from
              // pivot+1 upward; the move is then node start to position end.
              if (left < right) {
                from = span.start;
                to = span.end;
                swap = true;
                continue;
              }
              swap = true;
            }
          }
          // Reached when every span has been tried. With improved still false, the pass loop ends
          // and the current layout is returned.
          continue outer;
        }
      }
      return layout;
    }
  }
  
  /**
   * Tries modes in order of richness. With conservative false, an infeasible result at a mode is
   * returned as is.
   */
  private Layout computeLayout(boolean conservative) {
    // Graph and weights are rebuilt because improve may have reordered the network's node list
    // since the last call.
    buildGraph();
    computeWeights();
    Layout layout1 = buildLayout(null, false, false);
    // Without spacing, isAcceptable rejects every feasible placement, because each carries
    // FLAG_UPPER. Non-empty ranges therefore means some node cannot fit even unspaced.
    if (layout1.ranges.size() != 0)
      return layout1; 
    Layout layout2 = buildLayout(null, false, true);
    // Richer modes are tried in turn. With conservative set, a layout with an infeasible node at
    // the next mode makes the one-step-less-rich layout the result.
    if (layout2.hasInfeasible()) {
      if (conservative)
        return layout1; 
      return layout2;
    } 
    Layout layout3 = buildLayout(null, true, true);
    // The bounds mode is only attempted when the weighted layout is fully feasible.
    if (this.bounds != null && !layout3.hasInfeasible()) {
      Layout layout = buildLayout(this.bounds, true, true);
      if (conservative && layout.hasInfeasible())
        return layout3; 
      return layout;
    } 
    if (conservative && layout3.hasInfeasible())
      return layout2; 
    return layout3;
  }
  
  /**
   * Places nodes in order, each from its predecessor's coordinate. It sums their ranks and records
   * a Span for each placement that isAcceptable picks out.
   */
  private Layout buildLayout(BoundsProvider boundsProvider, boolean useWeights, boolean useSpacing) {
    boolean debug = RouterConfig.DEBUG;
    Placement[] placements = new Placement[this.network.size()];
    int score = 0;
    boolean anyInfeasible = false;
    ArrayList ranges = new ArrayList();
    double[] positions = new double[this.network.size()];
    // Records which positions were placed at their range minimum; findRange uses this to decide
    // how far back a move may reach.
    boolean[] pinned = new boolean[this.network.size()];
    int index = 0;
    boolean flag;
    while (true) {
      if (index < this.network.size()) {
        this.monitor.check();
        // Positions are filled from left to right, so the predecessor and every earlier constraint
        // neighbour already have coordinates.
        Placement placement = computePlacement(index, positions, boundsProvider, useWeights, useSpacing, this.order);
        positions[index] = placement.getPosition();
        pinned[index] = placement.isPinned();
        placements[index] = placement;
        score += placement.getRank();
        flag = placement.isInfeasible();
        if (debug)
          break; 
        if (flag)
          anyInfeasible = true; 
        if (isAcceptable(placement, boundsProvider, useWeights, useSpacing))
          ranges.add(findRange(index, positions, pinned, boundsProvider, useWeights, useSpacing, placement.getRank())); 
        index++;
        if (!debug)
          continue;
      }
      flag = useSpacing;
      break;
    }
    // No spacing gives kind 0, spacing without weights 1, weights with bounds 2, and weights
    // without bounds 3. isBetterThan compares this value first.
    int kind = !flag ? 0 : (!useWeights ? 1 : ((boundsProvider != null) ? 2 : 3));
    return new Layout(placements, kind, score, anyInfeasible, ranges);
  }
  
  /**
   * Selects placements that fell short of the current mode's best outcome, or are infeasible. With
   * spacing only, this means those lacking MIDDLE. With weights and no bounds, those lacking
   * BLOCKED. With bounds, unshifted placements that are either not blocked or blocked on a
   * non-fixed node.
   */
  private boolean isAcceptable(Placement placement, BoundsProvider boundsProvider, boolean useWeights, boolean useSpacing) {
    if (placement.isInfeasible())
      return true; 
    if (!placement.isShifted() && (!placement.isBlocked() || (boundsProvider != null && !placement.isLower()))
        && (!placement.isMiddle() || useWeights) && (!placement.isUpper() || useSpacing))
      return true; 
    return false;
  }
  
  /**
   * Finds the positions to which the node at the given index could be moved
   * to raise its placement rank.
   */
  private Span findRange(int index, double[] positions, boolean[] pinned, BoundsProvider boundsProvider, boolean useWeights, boolean useSpacing, int rank) {
    boolean debug = RouterConfig.DEBUG;
    Interval range = this.network.get(index).getRange();
    // first becomes the earliest position whose coordinate already reaches this node's max, or
    // stays index if there is none; later scans move the node to first or to a position before it.
    int first = index;
    int i = 0;
    int cmp;
    while (true) {
      scan: {
        if (i < index) {
          double position = positions[i];
          double max = range.getMax();
          cmp = (position > max) ? 1 : ((position == max) ? 0 : -1);
          if (debug)
            break;
          if (cmp >= 0) {
            first = i;
            if (!debug)
              break scan;
          }
          i++;
          if (!debug)
            continue;
        }
      }
      cmp = 0;
      break;
    }
    int pivot = cmp;
    int limit = first;
    int value;
    search: while (true) {
      found: {
        if (limit >= 1) {
          // Places this node as if moved to position limit. limit walks down from first towards 1
          // until the node would rank higher than its current rank.
          Placement placement = computePlacement(limit, positions, boundsProvider, useWeights, useSpacing, new SwappedOrder(index, limit));
          value = placement.getRank();
          if (debug)
            break;
          // Example: first is 4, the node only ranks higher at 3 with an unpinned placement, and
          // pinned[1] is the nearest pinned entry. Then pivot becomes 1 and limit stays 3.
          if (value > rank) {
            pivot = limit;
            if (placement.isPinned())
              break found;
            int k = limit - 1;
            do {
              if (k < 0)
                break found;
              pivot = k;
              value = pinned[k] ? 1 : 0;
              if (debug)
                break search;
              if (value != 0)
                break found;
              k--;
            } while (!debug);
          }
          limit--;
          if (!debug)
            continue;
        }
      }
      value = pivot;
      break;
    }
    int target = value;
    int swappedScore;
    int baseScore;
    while (true) {
      if (target <= limit) {
        this.monitor.check();
        // Compares the summed rank of positions target..index with the node moved to target
        // against the current order. target becomes the first position up to limit where the move
        // scores higher, or -1.
        swappedScore = evaluate(positions, target, index, boundsProvider, useWeights, useSpacing, new SwappedOrder(index, target));
        baseScore = evaluate(positions, target, index, boundsProvider, useWeights, useSpacing, this.order);
        if (debug)
          break;
        if (swappedScore <= baseScore) {
          target++;
          if (!debug)
            continue;
        }
      }
      swappedScore = target;
      baseScore = limit;
      break;
    }
    if (swappedScore > baseScore)
      target = -1;
    // Baseline for the second search, which looks for the first position after pivot to which the
    // node at pivot can be moved so that the ranks over pivot..index rise.
    int pivotScore = evaluate(positions, pivot, index, boundsProvider, useWeights, useSpacing, this.order);
    int end = pivot + 1;
    int endScore;
    int bound;
    while (true) {
      if (end <= index) {
        endScore = evaluate(positions, pivot, index, boundsProvider, useWeights, useSpacing, new SwappedOrder(pivot, end));
        bound = pivotScore;
        if (debug)
          break;
        if (endScore <= bound) {
          end++;
          if (!debug)
            continue;
        }
      }
      endScore = end;
      bound = index;
      break;
    }
    if (endScore > bound)
      end = -1;
    // Records the node, its improving insertion point, the pivot and the pivot's improving
    // destination; either of the last two may be -1.
    return new Span(index, target, pivot, end);
  }
  
  /**
   * Recomputes placements for positions from..to in the given order on a scratch array, keeping
   * earlier coordinates fixed. Two calls that differ only in order can therefore be compared
   * directly.
   */
  private int evaluate(double[] positions, int from, int to, BoundsProvider boundsProvider, boolean useWeights, boolean useSpacing, NodeOrder nodeOrder) {
    boolean debug = RouterConfig.DEBUG;
    double[] trial = new double[positions.length];
    // first used as copy index, then as the rank sum
    int sum = 0;
    while (true) {
      if (sum < from) {
        trial[sum] = positions[sum];
        sum++;
        if (debug)
          break;
        if (!debug)
          continue;
      }
      sum = 0;
      break;
    }
    int position = from;
    int next;
    while (position <= to) {
      Placement placement = computePlacement(position, trial, boundsProvider, useWeights, useSpacing, nodeOrder);
      trial[position] = placement.getPosition();
      next = sum + placement.getRank();
      if (debug)
        return next;
      sum = next;
      position++;
      if (debug)
        break; 
    } 
    next = sum;
    return next;
  }
  
  private Placement computePlacement(int position, double[] positions, BoundsProvider boundsProvider, boolean useWeights, boolean useSpacing, NodeOrder nodeOrder) {
    boolean debug = RouterConfig.DEBUG;
    // Goes through the order, so under a SwappedOrder the node differs from the one the position
    // holds in the list.
    int nodeIndex = nodeOrder.nodeAt(position);
    NetworkNode node = this.network.get(nodeIndex);
    boolean fixed = isFixed(node);
    // Fixed nodes carry FLAG_LOWER in every placement, which later makes propagateMin and
    // propagateMax give them their full range.
    int fixedFlag = fixed ? Placement.FLAG_LOWER : 0;
    double gap = useWeights ? this.weights[nodeIndex] : (useSpacing ? DEFAULT_GAP : 0.0D);
    double min = node.getRange().getMin();
    double max = node.getRange().getMax();
    // The first position has no predecessor, so only the node's own range constrains it.
    double previous = (position > 0) ? positions[position - 1] : -Double.MAX_VALUE;
    // A fixed node that overshoots by less than EPSILON is clamped to max; for example, with max
    // 10 and previous 10.0000005 it lands on 10. Otherwise the placement is infeasible and stays
    // at previous to keep the order monotone.
    if (previous > max) {
      if (fixed && previous < max + EPSILON)
        return new Placement(max, (byte)(fixedFlag | Placement.FLAG_UPPER), false); 
      return new Placement(previous, (byte)(fixedFlag | Placement.FLAG_INFEASIBLE), false);
    } 
    byte flags = (byte)(fixedFlag | Placement.FLAG_UPPER);
    // Unspaced mode places at max(min, previous) and marks the result pinned when min wins; for
    // example, min 3 and previous 1 give 3, pinned.
    if (!useSpacing) {
      if (min > previous)
        return new Placement(min, flags, true); 
      return new Placement(previous, flags, false);
    } 
    double lower = Math.max(previous, min);
    double neighborMax = -Double.MAX_VALUE;
    double spacedMax = -Double.MAX_VALUE;
    // These are constraint-graph neighbours at earlier positions in the given order; the later
    // checks for spacing only look at them.
    List<Integer> neighbors = nodeOrder.before(position);
    double left;
    double right;
    scan: {
      if (!neighbors.isEmpty()) {
        for (Integer neighbor : neighbors) {
          int neighborIndex = neighbor;
          double neighborPosition = positions[nodeOrder.positionOf(neighborIndex)];
          left = neighborPosition;
          right = neighborMax;
          if (debug)
            break scan;
          if (left > right)
            neighborMax = neighborPosition; 
          // Each neighbour demands the larger of its own gap and this node's gap; spacedMax keeps
          // the strictest such demand for the weighted mode.
          double spaced = neighborPosition + Math.max(useWeights ? this.weights[neighborIndex] : (useSpacing ? DEFAULT_GAP : 0.0D), gap);
          if (spaced > spacedMax) {
            spacedMax = spaced;
            if (debug)
              break; 
          } 
        }
      }
      left = previous;
      // The spaced lower bound is the latest earlier neighbour plus DEFAULT_GAP, and never below
      // previous. With no neighbours, neighborMax stays at -Double.MAX_VALUE, so previous decides.
      right = neighborMax + DEFAULT_GAP;
    }
    double spacedLower = Math.max(left, right);
    // If even the default gap overshoots max, the node drops back to its unspaced lower bound,
    // with rank 0.
    if (spacedLower > max)
      return new Placement(lower, flags, false); 
    byte middleFlags = (byte)(flags | Placement.FLAG_MIDDLE);
    if (!useWeights) {
      if (min > spacedLower)
        return new Placement(min, middleFlags, true); 
      return new Placement(spacedLower, middleFlags, false);
    } 
    double combined = Math.max(spacedLower, lower);
    // For example, an earlier neighbour at 4 with weight 3 and this node's weight 2 give a
    // weighted lower bound of 7.
    double weightedLower = Math.max(previous, spacedMax);
    boolean belowMin = (min > weightedLower);
    // If the weighted bound overshoots max, the default-gap position is kept with MIDDLE, rank 10.
    if (weightedLower > max)
      return new Placement(combined, middleFlags, false); 
    byte blockedFlags = (byte)(middleFlags | Placement.FLAG_BLOCKED);
    // Only non-fixed nodes snap. The bound is searched upward from start; if it lands beyond max,
    // the node stays at start unshifted (rank 15), otherwise it is shifted (rank 16).
    if (boundsProvider != null && !fixed) {
      double start = Math.max(weightedLower, combined);
      double snapped = boundsProvider.snap(start, new Interval(start, Double.MAX_VALUE), this.reversed);
      if (snapped > max)
        return new Placement(start, blockedFlags, belowMin); 
      return new Placement(snapped, (byte)(blockedFlags | Placement.FLAG_SHIFTED), belowMin);
    } 
    if (belowMin)
      return new Placement(min, blockedFlags, true); 
    return new Placement(weightedLower, blockedFlags, false);
  }
  
  /**
   * Builds a graph with one node per network node and an edge between any two
   * nodes whose extents are closer than the default gap.
   */
  private void buildGraph() {
    boolean debug = RouterConfig.DEBUG;
    this.constraintGraph = new Settings();
    this.indexMap = this.constraintGraph.createNodeMap();
    // Publishes indexMap under the key "index" on the graph, so each graph node can be mapped back
    // to its network position.
    this.constraintGraph.addDataProvider("index", this.indexMap);
    this.graphNodes = new Node2[this.network.size()];
    int index = 0;
    while (true) {
      if (index < this.network.size()) {
        Node2 graphNode = this.constraintGraph.createNode();
        this.graphNodes[index] = graphNode;
        if (debug)
          break;
        this.indexMap.setInt(graphNode, index);
        index++;
        if (!debug)
          continue;
      }
      break;
    }
    // Extents are filled as current advances, so each comparison against an earlier index reads an
    // extent already stored.
    Interval[] extents = new Interval[this.network.size()];
    int current = 0;
    rows: while (true) {
      int cmp = current;
      while (cmp < this.network.size()) {
        NetworkNode networkNode = this.network.get(current);
        Interval extent = networkNode.getExtent();
        extents[current] = extent;
        Node2 graphNode = this.graphNodes[current];
        int other = 0;
        while (true) {
          if (other < current) {
            double distance = extent.distanceTo(extents[other]);
            cmp = (distance < DEFAULT_GAP) ? -1 : ((distance == DEFAULT_GAP) ? 0 : 1);
            if (debug)
              break;
            // Pairs closer than DEFAULT_GAP get an edge from the lower to the higher index unless
            // both nodes are locked; findPosition relies on this direction when it reads inEdges.
            if (cmp < 0 && (!networkNode.isLocked() || !this.network.get(other).isLocked())) {
              Node2 otherNode = this.graphNodes[other];
              this.constraintGraph.createEdge(otherNode, graphNode);
            }
            other++;
            if (!debug)
              continue;
          }
          current++;
          if (debug)
            return;
          continue rows;
        }
      }
      return;
    }
  }
  
  /**
   * Fixes every node's final coordinate. Each node gets a start/end window, and nodes are placed
   * in order of least slack, with the windows of the remaining nodes narrowed after each
   * placement.
   */
  public void refine() {
    boolean debug = RouterConfig.DEBUG;
    // Conservative mode falls back to the previous mode's layout when the next one is infeasible,
    // so the windows come from the best feasible placement found.
    Layout layout = computeLayout(true);
    this.monitor.check();
    // starts are the greedy earliest coordinates; ends come from propagating latest coordinates
    // backward from the last node.
    double[] starts = extractStarts(layout);
    double[] ends = extractEnds(layout);
    double[] slack = new double[this.network.size()];
    int index = 0;
    int count;
    while (true) {
      if (index < this.network.size()) {
        double width = ends[index] - starts[index];
        count = (width < 0.0D) ? -1 : ((width == 0.0D) ? 0 : 1);
        if (debug)
          break;
        check: {
          if (count < 0) {
            // A width slightly below zero, within EPSILON, is closed to zero. Anything more
            // negative resets the window to the node's whole range; for example, start 8 and end 5
            // in range 2..9 become 2..9.
            if (-width < EPSILON) {
              ends[index] = starts[index];
              width = 0.0D;
              if (!debug)
                break check;
            }
            Interval range = this.network.get(index).getRange();
            starts[index] = range.getMin();
            ends[index] = range.getMax();
            width = ends[index] - starts[index];
          }
        }
        slack[index] = Math.max(0.0D, width);
        index++;
        if (!debug)
          continue;
      }
      this.monitor.check();
      count = this.network.size();
      break;
    }
    PriorityQueue.QueueEntry[] entries = new PriorityQueue.QueueEntry[count];
    // The comparator reads the slack array at comparison time, so every later slack change is
    // followed by queue.update to reposition the entry.
    PriorityQueue queue = createQueue(slack, entries);
    queueLoop: while (true) {
      int cmp = queue.isEmpty() ? 1 : 0;
      nodeLoop: while (cmp == 0) {
        PriorityQueue.QueueEntry entry = queue.peek();
        queue.remove(entry);
        int nodeIndex = (Integer)entry.getItem();
        // A null entry marks a placed node; later tightening of its window does not put it back
        // into the queue.
        entries[nodeIndex] = null;
        double target = findPosition(nodeIndex, starts, ends, slack);
        NetworkNode node = this.network.get(nodeIndex);
        // findPosition proposes a spread-out target, and resolve clamps or snaps it into the
        // node's window and spacing bounds.
        double position = resolve(nodeIndex, target, starts, ends, layout);
        Interval range = node.getRange();
        double min = range.getMin();
        double limit = position + EPSILON;
        cmp = (min > limit) ? 1 : ((min == limit) ? 0 : -1);
        place: while (true) {
          // If the resolved coordinate leaves the node's range by more than EPSILON, the range
          // centre is used instead.
          if (cmp > 0 || range.getMax() + EPSILON < position)
            position = range.getCenter();
          this.network.setPosition(node, position);
          // The placed node's window collapses to its coordinate, so neighbours treat it as a hard
          // boundary from now on.
          ends[nodeIndex] = position;
          starts[nodeIndex] = position;
          slack[nodeIndex] = 0.0D;
          double[] newEnds = new double[this.network.size()];
          int i = 0;
          int result;
          copyEnds: while (true) {
            copied: {
              if (i < this.network.size()) {
                newEnds[i] = ends[i];
                i++;
                if (debug)
                  break copied;
                if (!debug)
                  continue;
              }
              if (nodeIndex > 0) {
                // Recomputes the latest coordinates of earlier nodes on a copy. Only values that
                // shrink are copied back, so windows never widen.
                propagateMin(newEnds, nodeIndex - 1, layout);
                int j = 0;
                do {
                  if (j >= nodeIndex)
                    break;
                  double updated = newEnds[j];
                  double current = ends[j];
                  result = (updated < current) ? -1 : ((updated == current) ? 0 : 1);
                  if (debug)
                    break copyEnds;
                  if (result < 0) {
                    ends[j] = newEnds[j];
                    slack[j] = ends[j] - starts[j];
                    if (entries[j] != null)
                      queue.update(entries[j], new Integer(j));
                  }
                  j++;
                } while (!debug);
              }
            }
            result = this.network.size();
            break;
          }
          double[] newStarts = new double[result];
          int k = 0;
          while (k < this.network.size()) {
            newStarts[k] = starts[k];
            k++;
            if (debug)
              continue queueLoop;
            if (debug)
              break;
          }
          if (nodeIndex >= this.network.size() - 1)
            continue queueLoop;
          // Mirrors the backward step: later nodes' earliest coordinates are recomputed from this
          // node, and only increases are applied.
          propagateMax(newStarts, nodeIndex + 1, layout);
          int m = nodeIndex + 1;
          do {
            if (m >= this.network.size())
              continue queueLoop;
            double updated = newStarts[m];
            double current = starts[m];
            cmp = (updated > current) ? 1 : ((updated == current) ? 0 : -1);
            if (debug)
              continue place;
            if (debug)
              continue nodeLoop;
            if (cmp > 0) {
              starts[m] = newStarts[m];
              slack[m] = ends[m] - starts[m];
              if (entries[m] != null)
                queue.update(entries[m], new Integer(m));
            }
            m++;
          } while (!debug);
          return;
        }
      }
      return;
    }
  }
  
  private void computeWeights() {
    boolean debug = RouterConfig.DEBUG;
    this.weights = new double[this.network.size()];
    int index = 0;
    while (index < this.network.size()) {
      this.weights[index] = this.network.get(index).getSpacing();
      index++;
      if (debug)
        break;
    }
  }
  
  /**
   * Locked or anchored nodes count as fixed: they are never snapped and are marked FLAG_LOWER in
   * placements.
   */
  private static boolean isFixed(NetworkNode node) {
    return (node.isLocked() || node.isAnchored());
  }
  
  private double[] extractStarts(Layout layout) {
    boolean debug = RouterConfig.DEBUG;
    double[] starts = new double[this.network.size()];
    int index = 0;
    while (index < this.network.size()) {
      if (debug)
        return starts;
      starts[index] = layout.placements[index].getPosition();
      index++;
      if (debug)
        break;
    }
    return starts;
  }
  
  private double[] extractEnds(Layout layout) {
    double[] ends = new double[this.network.size()];
    // Each entry is written before it is read as ends[index+1], so the zero-filled array does not
    // leak into the result.
    propagateMin(ends, ends.length - 1, layout);
    return ends;
  }
  
  /**
   * Walks backward computing each node's latest coordinate. Fixed nodes get their range max.
   * Others take the smaller of the next node's end, tightened by spacing to blocked later
   * neighbours, and their max; shifted nodes are then snapped down.
   */
  private void propagateMin(double[] ends, int from, Layout layout) {
    boolean debug = RouterConfig.DEBUG;
    int index = from;
    while (index >= 0) {
      Placement placement = layout.placements[index];
      update: {
        if (placement.isLower()) {
          ends[index] = this.network.get(index).getRange().getMax();
          if (!debug)
            break update;
        }
        double limit = Double.MAX_VALUE;
        if (index < this.network.size() - 1)
          limit = upperBound(index, ends[index + 1], ends, layout); 
        double min = Math.min(limit, this.network.get(index).getRange().getMax());
        if (placement.isShifted())
          min = this.bounds.snap(min, new Interval(-Double.MAX_VALUE, min), this.reversed); 
        ends[index] = min;
      }
      index--;
      if (debug)
        break;
    } 
  }
  
  /**
   * Forward mirror of propagateMin: each node's earliest coordinate comes from the previous start,
   * the spacing to earlier neighbours and its range min, with snapping upward when shifted.
   */
  private void propagateMax(double[] starts, int from, Layout layout) {
    boolean debug = RouterConfig.DEBUG;
    int index = from;
    while (index < this.network.size()) {
      Placement placement = layout.placements[index];
      update: {
        if (placement.isLower()) {
          starts[index] = this.network.get(index).getRange().getMin();
          if (!debug)
            break update;
        }
        double limit = -Double.MAX_VALUE;
        if (index > 0)
          limit = lowerBound(index, starts[index - 1], starts, layout); 
        double max = Math.max(limit, this.network.get(index).getRange().getMin());
        if (placement.isShifted())
          max = this.bounds.snap(max, new Interval(max, Double.MAX_VALUE), this.reversed); 
        starts[index] = max;
      }
      index++;
      if (debug)
        break;
    }
  }
  
  /**
   * Spacing to earlier neighbours is enforced only when this node's placement was blocked, that
   * is, when weighted spacing was in force for it.
   */
  private double lowerBound(int index, double value, double[] positions, Layout layout) {
    boolean debug = RouterConfig.DEBUG;
    if (!layout.placements[index].isBlocked())
      return value; 
    double spacing = this.weights[index];
    double max;
    for (Integer neighbor : (List<Integer>)this.order.before(index)) {
      int neighborIndex = neighbor;
      max = Math.max(value, positions[neighborIndex] + Math.max(spacing, this.weights[neighborIndex]));
      if (debug)
        return max;
      value = max;
      if (debug)
        break; 
    } 
    max = value;
    return max;
  }
  
  /**
   * Checks each later neighbour's own blocked flag, because in computePlacement the later node is
   * the one that enforces the weighted gap.
   */
  private double upperBound(int index, double value, double[] positions, Layout layout) {
    boolean debug = RouterConfig.DEBUG;
    double spacing = this.weights[index];
    for (Integer neighbor : (List<Integer>)this.order.after(index)) {
      int neighborIndex = neighbor;
      if (!layout.placements[neighborIndex].isBlocked())
        continue; 
      value = Math.min(value, positions[neighborIndex] - Math.max(spacing, this.weights[neighborIndex]));
      if (debug)
        break; 
    } 
    return value;
  }
  
  private double resolve(int index, double target, double[] starts, double[] ends, Layout layout) {
    Placement placement = layout.placements[index];
    // The node's current window; a shifted node is snapped within it and skips the spacing bounds.
    Interval interval = new Interval(starts[index], ends[index]);
    if (placement.isShifted())
      return this.bounds.snap(target, interval, this.reversed); 
    double position = interval.clamp(target);
    double lower = lowerBound(index, interval.getMin(), starts, layout);
    double upper = upperBound(index, interval.getMax(), ends, layout);
    // The spacing bounds only narrow the window when they leave a non-empty interval; otherwise
    // the plain clamp to the window stands.
    if (upper >= lower) {
      interval = new Interval(lower, upper);
      position = interval.clamp(position);
    } 
    // Non-fixed nodes with a bounds provider move to a slot inside the final interval when
    // findSlot reports one.
    if (this.bounds != null && !placement.isLower()) {
      int slot = this.bounds.findSlot(interval, this.reversed, 2);
      if (slot >= 0)
        return this.bounds.snapToSlot(position, interval, this.reversed, slot); 
    } 
    return position;
  }
  
  /**
   * Builds the queue ordered by current slack, lowest first, and stores each node's handle in
   * entries by node index for later updates and removal checks.
   */
  private PriorityQueue createQueue(final double[] slack, PriorityQueue.QueueEntry[] entries) {
    boolean debug = RouterConfig.DEBUG;
    PriorityQueue queue = new PriorityQueue(this.network.size(), new Comparator() {
          public int compare(Object first, Object second) {
            int firstIndex = ((Integer)first).intValue();
            int secondIndex = ((Integer)second).intValue();
            double firstValue = slack[firstIndex];
            double secondValue = slack[secondIndex];
            if (firstValue < secondValue)
              return -1; 
            if (firstValue > secondValue)
              return 1; 
            return 0;
          }
        });
    int index = 0;
    while (index < this.network.size()) {
      entries[index] = queue.add(new Integer(index), this.network.get(index));
      index++;
      if (debug)
        break;
    }
    return queue;
  }
  
  /**
   * Places the node within the stretch of neighbouring nodes that still have
   * slack, proportionally to its level in the constraint graph.
   */
  private double findPosition(int index, double[] starts, double[] ends, double[] slack) {
    boolean debug = RouterConfig.DEBUG;
    double low = starts[index];
    int first = index;
    // Walks left while neighbours still have more than EPSILON slack. The first node without
    // slack, or node 0, becomes the left boundary and supplies low.
    int left = index - 1;
    int leftResult;
    while (true) {
      if (left >= 0) {
        low = starts[left];
        first = left;
        double leftSlack = slack[left];
        leftResult = (leftSlack > EPSILON) ? 1 : ((leftSlack == EPSILON) ? 0 : -1);
        if (debug)
          break;
        if (leftResult > 0) {
          left--;
          if (!debug)
            continue;
        }
      }
      leftResult = left;
      break;
    }
    // openLeft holds only when the walk ran past node 0 and found no fixed boundary; the right
    // walk below sets openRight likewise.
    boolean openLeft = (leftResult == -1);
    double high = ends[index];
    int last = index;
    int right = index + 1;
    int rightResult;
    while (true) {
      if (right < this.network.size()) {
        high = ends[right];
        last = right;
        double rightSlack = slack[right];
        rightResult = (rightSlack > EPSILON) ? 1 : ((rightSlack == EPSILON) ? 0 : -1);
        if (debug)
          break;
        if (rightResult > 0) {
          right++;
          if (!debug)
            continue;
        }
      }
      rightResult = right;
      break;
    }
    boolean openRight = (rightResult == this.network.size());
    // levels counts the longest chain of constraint edges inside the stretch, kept non-decreasing
    // along the order so that connected nodes get separate divisions.
    int[] levels = new int[this.network.size()];
    int current = first;
    levelLoop: while (true) {
      int checkFrom = current;
      int checkTo = last;
      edgeLoop: while (checkFrom <= checkTo) {
        EdgeIterator edges = this.graphNodes[current].inEdges();
        while (edges.hasCurrent()) {
          int source = this.indexMap.getInt(edges.current().source());
          checkFrom = source;
          checkTo = first;
          if (debug)
            continue edgeLoop;
          // Edges from outside the stretch, with source before first, are ignored.
          if (checkFrom >= checkTo)
            levels[current] = Math.max(levels[current], levels[source] + 1);
          edges.next();
          if (debug)
            break;
        }
        if (current > 0)
          levels[current] = Math.max(levels[current], levels[current - 1]);
        current++;
        if (!debug)
          continue levelLoop;
        break;
      }
      int total = levels[last];
      int own = levels[index];
      double divisions = total;
      double offset = own;
      // For example, with low 0, high 10, a last level of 2 and an own level of 1, the result is
      // 5; with an open left side and centred on, divisions become 2.5 and the offset 1.5, giving
      // 6.
      if (this.centered) {
        divisions = divisions + (openLeft ? 0.5D : 0.0D) + (openRight ? 0.5D : 0.0D);
        offset += openLeft ? 0.5D : 0.0D;
      }
      double result;
      // No edges inside the stretch means no divisions, and the node goes to the midpoint of low
      // and high.
      if (divisions == 0.0D) {
        result = low + (high - low) / 2.0D;
        if (!debug)
          return result;
      }
      result = low + (high - low) / divisions * offset;
      return result;
    }
  }
  
  /**
   * Moves directed nodes towards their neighbours: nodes with direction 1 as far
   * up as the following nodes allow, nodes with direction -1 as far down as the
   * preceding nodes allow.
   */
  public static void alignToNeighbors(Network network, RoutingContext context) {
    boolean debug = RouterConfig.DEBUG;
    boolean reversed = network.isReversed();
    BoundsProvider bounds = context.getConfig().getBounds();
    int size = network.size();
    // The first pass runs from the last node down, so a direction-1 node sees later nodes already
    // moved.
    int index = size - 1;
    while (true) {
      int state = index;
      backward: while (true) {
        int value = 0;
        int bound = 0;
        boolean ready;
        if (state >= 0) {
          NetworkNode node = network.get(index);
          value = node.getDirection();
          bound = 1;
          if (debug) {
            ready = true;
          } else {
            if (value == bound) {
              double max = node.getRange().getMax();
              double width = sizeOf(node, context);
              // Only later nodes whose extents are closer than the wider of the two sizes limit
              // how far up this node may go.
              int other = index + 1;
              while (other < size) {
                NetworkNode otherNode = network.get(other);
                double spacing = Math.max(width, sizeOf(otherNode, context));
                double distance = node.getExtent().distanceTo(otherNode.getExtent());
                state = (distance < spacing) ? -1 : ((distance == spacing) ? 0 : 1);
                if (debug)
                  continue backward;
                if (state < 0)
                  max = Math.min(max, network.getPosition(otherNode) - spacing);
                other++;
                if (debug)
                  break;
              }
              double current = network.getPosition(node);
              // Non-fixed nodes under bounds move only if the interval from the current coordinate
              // to max can be snapped; otherwise they keep their place.
              double target = (bounds != null && !isFixed(node))
                  ? (bounds.canSnap(new Interval(current, max), reversed) ? bounds.snap(max, new Interval(current, max), reversed) : current)
                  : max;
              if (target > current)
                network.setPosition(node, target);
            }
            index--;
            if (!debug)
              break;
            index = 0;
            ready = false;
          }
        } else {
          index = 0;
          ready = false;
        }
        // Second pass, from the first node up, for direction -1 nodes; it ends once index reaches
        // size.
        while (true) {
          step: {
            if (ready) {
              if (value < bound) {
                NetworkNode node = network.get(index);
                if (node.getDirection() == -1) {
                  double min = node.getRange().getMin();
                  double width = sizeOf(node, context);
                  int other = index - 1;
                  while (other >= 0) {
                    NetworkNode otherNode = network.get(other);
                    double spacing = Math.max(width, sizeOf(otherNode, context));
                    double distance = node.getExtent().distanceTo(otherNode.getExtent());
                    value = (distance < spacing) ? -1 : ((distance == spacing) ? 0 : 1);
                    if (debug)
                      break step;
                    if (value < 0)
                      min = Math.max(min, network.getPosition(otherNode) + spacing);
                    other--;
                    if (debug)
                      break;
                  }
                  double current = network.getPosition(node);
                  double target = (bounds != null && !isFixed(node))
                      ? (bounds.canSnap(new Interval(current, min), reversed) ? bounds.snap(min, new Interval(current, min), reversed) : current)
                      : min;
                  if (target < current)
                    network.setPosition(node, target);
                }
                index++;
                if (!debug) {
                  ready = false;
                  continue;
                }
              }
              return;
            }
            value = index;
          }
          bound = size;
          ready = true;
        }
      }
    }
  }
  
  /**
   * The width of a node's edge layout, or for edgeless nodes the widest edge found through its
   * block.
   */
  private static double sizeOf(NetworkNode node, RoutingContext context) {
    RouterConfig routerConfig = context.getConfig();
    return (node.getEdge() != null) ? (routerConfig.getEdgeLayout(node.getEdge())).getWidth() : maxSpan(node.getBlock(), context);
  }
  
  /**
   * Depth-first search over blocks reached through nodes without edges; the result is the largest
   * edge-layout width found, or 0 when there is no block.
   */
  private static double maxSpan(Block block, RoutingContext context) {
    boolean debug = RouterConfig.DEBUG;
    if (block == null)
      return 0.0D; 
    double max = 0.0D;
    RouterConfig routerConfig = context.getConfig();
    ArrayList pending = new ArrayList();
    pending.add(block);
    blocks: while (!pending.isEmpty()) {
      Object item = pending.remove(pending.size() - 1);
      while (true) {
        Block current = (Block)item;
        Iterator iterator = current.getNodes().iterator();
        while (true) {
          if (!iterator.hasNext())
            continue blocks;
          NetworkNode node = (NetworkNode)iterator.next();
          item = node.getEdge();
          if (debug || debug)
            break;
          if (item != null) {
            max = Math.max(max, (routerConfig.getEdgeLayout(node.getEdge())).getWidth());
            if (!debug)
              continue;
          }
          if (node.getBlock() != null && node.getBlock() != current) {
            pending.add(node.getBlock());
            if (debug)
              return max;
          }
        }
      }
    }
    return max;
  }
  
  /**
   * Result of findRange for one node: node is its position, target an improving insertion point
   * for it, start the pivot and end an improving destination for the pivot node. -1 marks a
   * missing target or end.
   */
  static class Span {
    int node;
    
    int target;
    
    int start;
    
    int end;
    
    Span(int node, int target, int start, int end) {
      this.node = node;
      this.target = target;
      this.start = start;
      this.end = end;
    }
    
    boolean isMovable() {
      return (this.target != -1 || this.end != -1);
    }
  }
  
  /** Node order in which one node has been moved from one position to another. */
  class SwappedOrder extends NodeOrder {
    private final int[] prevs;
    
    private final int[] nexts;
    
    /**
     * prevs maps position to node and nexts node to position. For example, from 3 and to 1 over 5
     * nodes give node order 0,3,1,2,4 and positions 0,2,3,1,4, which is the list reorder improve
     * performs.
     */
    SwappedOrder(int from, int to) {
      boolean debug = RouterConfig.DEBUG;
      boolean movingLeft = (from > to);
      this.prevs = new int[PositionSolver.this.network.size()];
      this.nexts = new int[PositionSolver.this.network.size()];
      int index = 0;
      while (index < PositionSolver.this.network.size()) {
        assign: {
          if ((index < from && index < to) || (index > from && index > to)) {
            this.prevs[index] = index;
            this.nexts[index] = index;
            if (!debug)
              break assign;
          }
          if (index != from && index != to) {
            this.prevs[index] = movingLeft ? (index - 1) : (index + 1);
            this.nexts[index] = movingLeft ? (index + 1) : (index - 1);
          }
        }
        index++;
        if (debug)
          break;
      }
      this.prevs[from] = movingLeft ? (from - 1) : (from + 1);
      this.nexts[from] = to;
      this.prevs[to] = from;
      this.nexts[to] = movingLeft ? (to + 1) : (to - 1);
    }
    
    public int nodeAt(int position) {
      return this.prevs[position];
    }
    
    public int positionOf(int nodeIndex) {
      return this.nexts[nodeIndex];
    }
  }
  
  /**
   * Identity mapping between positions and node indices. Subclasses override nodeAt and
   * positionOf, and before and after follow those overrides.
   */
  class NodeOrder {
    public int nodeAt(int position) {
      return position;
    }
    
    public int positionOf(int nodeIndex) {
      return nodeIndex;
    }
    
    public List before(int position) {
      return neighbors(position, true);
    }
    
    public List after(int position) {
      return neighbors(position, false);
    }
    
    /**
     * Collects the network indices of graph neighbours on one side of the given position, judged
     * by positions in this order. It returns the shared empty list when there are none, and an
     * unmodifiable list otherwise.
     */
    private List neighbors(int position, boolean preceding) {
      boolean debug = RouterConfig.DEBUG;
      List list = null;
      int nodeIndex = nodeAt(position);
      Node2 node = PositionSolver.this.graphNodes[nodeIndex];
      EdgeIterator edges = node.edges();
      while (true) {
        if (edges.hasCurrent()) {
          Edge edge = edges.current();
          if (debug)
            break;
          Node2 opposite = (edge.source() != node) ? edge.source() : edge.target();
          int oppositeIndex = PositionSolver.this.indexMap.getInt(opposite);
          int oppositePosition = positionOf(oppositeIndex);
          if ((preceding && oppositePosition < position) || (!preceding && oppositePosition > position)) {
            if (list == null)
              list = new ArrayList(5); 
            list.add(new Integer(oppositeIndex));
          } 
          edges.next();
          if (!debug)
            continue;
        } 
        if (list == null)
          return Collections.EMPTY_LIST; 
        break;
      } 
      return Collections.unmodifiableList(list);
    }
  }
  
  /**
   * A node's coordinate from one placement step. Flags record which constraints were met, and
   * pinned marks a coordinate taken from the node's range minimum.
   */
  static class Placement {
    static final byte FLAG_LOWER = 1;
    
    static final byte FLAG_UPPER = 2;
    
    static final byte FLAG_MIDDLE = 4;
    
    static final byte FLAG_BLOCKED = 8;
    
    static final byte FLAG_SHIFTED = 16;
    
    static final byte FLAG_INFEASIBLE = 32;
    
    private final double position;
    
    private final byte flags;
    
    private final int rank;
    
    private final boolean pinned;
    
    Placement(double position, byte flags, boolean pinned) {
      this.position = position;
      this.flags = flags;
      // One rank is chosen by precedence: infeasible gives -1000 and outweighs everything, then
      // shifted 16, blocked 15 and middle 10; an unspaced or fallback placement gets 0.
      this
        .rank = isInfeasible() ? -1000 : (isShifted() ? 16 : (isBlocked() ? 15 : (isMiddle() ? 10 : 0)));
      this.pinned = pinned;
    }
    
    public boolean isInfeasible() {
      return ((this.flags & FLAG_INFEASIBLE) != 0);
    }
    
    public boolean isLower() {
      return ((this.flags & FLAG_LOWER) != 0);
    }
    
    public boolean isUpper() {
      return ((this.flags & FLAG_UPPER) != 0);
    }
    
    public boolean isMiddle() {
      return ((this.flags & FLAG_MIDDLE) != 0);
    }
    
    public boolean isBlocked() {
      return ((this.flags & FLAG_BLOCKED) != 0);
    }
    
    public boolean isShifted() {
      return ((this.flags & FLAG_SHIFTED) != 0);
    }
    
    public int getRank() {
      return this.rank;
    }
    
    public boolean isPinned() {
      return this.pinned;
    }
    
    public double getPosition() {
      return this.position;
    }
  }
  
  /**
   * Result of one buildLayout run. score is the sum of placement ranks, and ranges holds the Spans
   * of the placements that isAcceptable picked out.
   */
  static class Layout {
    final Placement[] placements;
    
    int score;
    
    boolean infeasible;
    
    int kind;
    
    final ArrayList ranges;
    
    Layout(Placement[] placements, int kind, int score, boolean infeasible, ArrayList ranges) {
      this.placements = placements;
      this.score = score;
      this.infeasible = infeasible;
      this.ranges = ranges;
      this.kind = kind;
    }
    
    /**
     * Compares kind first, then score, and finally prefers fewer spans, so a richer mode wins even
     * with a lower score.
     */
    public boolean isBetterThan(Layout other) {
      if (this.kind > other.kind)
        return true; 
      if (this.kind < other.kind)
        return false; 
      if (this.score > other.score)
        return true; 
      if (this.score < other.score)
        return false; 
      return (this.ranges.size() < other.ranges.size());
    }
    
    public boolean hasMovable() {
      boolean debug = RouterConfig.DEBUG;
      int index = 0;
      boolean movable;
      while (index < this.ranges.size()) {
        movable = ((Span)this.ranges.get(index)).isMovable();
        if (debug)
          return movable; 
        if (movable)
          return true; 
        index++;
        if (debug)
          break;
      } 
      movable = false;
      return movable;
    }
    
    public boolean hasInfeasible() {
      return this.infeasible;
    }
  }
}
