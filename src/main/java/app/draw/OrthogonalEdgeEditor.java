/*
 * Lets the user drag a bend or a segment of an edge while the route stays made of horizontal and
 * vertical pieces. On press, startRouting hit-tests the point and normalizes the route with
 * straightenRoute. It then either picks or inserts bends and collects EdgePair objects in
 * movedPairs, narrowing the shared Bounds where an end segment must keep touching its node. The
 * pairs and any port-bound point movers are registered with an EdgeEditor, and a graph listener
 * and a "Graph2D" property listener are installed. Each dragTo call goes through updateEdges,
 * which clamps and snaps the point and shifts every pair by its offset from anchor. onDrag applies
 * the final position, drops redundant bends and uninstalls everything, so startRouting must
 * precede both.
 */
package app.draw;

import app.draw.EdgeEditor.EdgeEnd;
import app.draw.EdgeEditor.EdgePair;
import app.draw.EdgeEditor.EndpointHandle;
import app.draw.EdgeEditor.SegmentHandle;
import app.geom.Point2;
import app.geom.VectorD;
import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.GraphEvent;
import app.graph.GraphListener;
import app.graph.NodeCursor;
import app.util.ObjectUtils;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Specialized edge editor that draws and edits edges using horizontal and
 * vertical line segments only.
 */
public class OrthogonalEdgeEditor extends BaseMouseEditor {
  /**
   * Minimum length of a route segment.
   */
  private static final double MIN_SEGMENT_LENGTH = 3.0d;

  /**
   * Route being edited; set only after startRouting has collected at least one pair, and null
   * again once onDrag or resetRouting ends the session.
   */
  private Connector currentPath;
  /**
   * When true (the default), bends created or picked for dragging are highlighted.
   */
  private boolean markPoints = true;
  /**
   * When false, and the press is not enabled through isEnabledFor, dragging an end segment slides
   * it together with its port instead of inserting new bends.
   */
  private boolean routeAroundNodes = true;
  /**
   * EdgePair objects moved together by each drag step; filled by insertPoint or routeSegment and
   * cleared at the start and end of every session, so an empty list means there is nothing to
   * drag.
   */
  private List movedPairs = new ArrayList(3);
  /**
   * Created lazily by getEditHandler; replaced only through setEditHandler.
   */
  private EdgeEditor editHandler;
  private boolean unmarkBends = true;
  private boolean clearNodeSelection = true;
  private boolean handlerEnabled = true;
  /**
   * Model point of the press; every drag offset, axis origin and port snap is measured relative to
   * it.
   */
  private Point2 anchor;

  // range to which dragged points are clamped
  private Bounds bounds = new Bounds();
  /**
   * Defaults to false; when true, onDrag runs cleanupRoute on the edited route.
   */
  private boolean removeBendsInNodes;
  /**
   * Latest coordinates given to startRouting or dragTo, replayed by refreshRouting.
   */
  private double lastX;
  private double lastY;
  /**
   * Non-null only while a session is running; watches for removal of the edited edge.
   */
  private GraphListener graphListener;
  /**
   * Registered on the context for the "Graph2D" property during a session.
   */
  private PropertyChangeListener graphChangeListener;
  /**
   * Defaults to the Ctrl key; when a matching key is held, snapping through the edit handler is
   * skipped.
   */
  private int modifierMask = MouseEvent.CTRL_MASK;

  /**
   * Creates an editor instance.
   */
  public OrthogonalEdgeEditor() {
    // When the context switches to another graph, the edge listener is detached from the old graph
    // and the session is refreshed, which finishes it at the last known point.
    graphChangeListener = new PropertyChangeListener() {
      public void propertyChange(final PropertyChangeEvent evt) {
        if (graphListener != null && evt.getOldValue() instanceof Graph) {
          ((Graph) evt.getOldValue()).removeListener(graphListener);
          graphListener = null;
        }
        refreshRouting();
      }
    };
  }

  /**
   * Specifies whether points lying inside the end nodes are removed from the
   * route when editing finishes.
   */
  public boolean isRemoveBendsInNodes() {
    return removeBendsInNodes;
  }

  /**
   * Sets whether points lying inside the end nodes are removed when editing finishes.
   */
  public void setRemoveBendsInNodes(final boolean removeBendsInNodes) {
    this.removeBendsInNodes = removeBendsInNodes;
  }

  /**
   * Specifies whether all marked bends are unmarked when routing starts.
   *
   * @see #setUnmarkBends(boolean)
   */
  public boolean isUnmarkBends() {
    return unmarkBends;
  }

  /**
   * Specifies whether all marked bends are unmarked when routing starts. The
   * default is <code>true</code>.
   */
  public void setUnmarkBends(final boolean unmarkBends) {
    this.unmarkBends = unmarkBends;
  }

  /**
   * Specifies whether the graph's selection is reset when routing starts.
   *
   * @see #setClearNodeSelection(boolean)
   */
  public boolean isClearNodeSelection() {
    return clearNodeSelection;
  }

  /**
   * Specifies whether the graph's selection is reset when routing starts. The
   * default is <code>true</code>.
   */
  public void setClearNodeSelection(final boolean clearNodeSelection) {
    this.clearNodeSelection = clearNodeSelection;
  }

  /**
   * Returns the modifier keys for which this instance is enabled.
   */
  public int getModifierMask() {
    return modifierMask;
  }

  /**
   * Sets the modifier mask that applies to this instance.
   */
  public void setModifierMask(final int modifierMask) {
    this.modifierMask = modifierMask;
  }

  /**
   * Returns <code>true</code> if the modifier keys of given event match this
   * instance's modifier mask.
   */
  protected boolean matchesModifiers(final MouseEvent e) {
    // Any single shared bit is enough, so with a mask of several keys one pressed key matches; a
    // null event never matches.
    return e != null && (e.getModifiers() & getModifierMask()) != 0;
  }

  /**
   * Returns the <code>EdgeEditor</code> instance associated with this editor,
   * creating it lazily.
   *
   * @return the <code>EdgeEditor</code> instance associated with this
   * editor.
   */
  public EdgeEditor getEditHandler() {
    // Built on first access with the settings from createEditHandler.
    if (editHandler == null) {
      editHandler = createEditHandler();
    }
    return editHandler;
  }

  /**
   * Sets the edit handler instance associated with this instance.
   */
  public void setEditHandler(final EdgeEditor editHandler) {
    // The previous handler is uninstalled before being dropped; the new one is initialized only
    // when startRouting runs.
    if (this.editHandler != null) {
      this.editHandler.uninstall();
    }
    this.editHandler = editHandler;
  }

  /**
   * Returns whether the edit handler of this edge editor is enabled.
   *
   * @return <code>true</code> if the edit handler of this edge editor is
   * enabled, <code>false</code> otherwise.
   */
  public boolean isHandlerEnabled() {
    return handlerEnabled;
  }

  /**
   * Specifies whether the edit handler of this edge editor is enabled.
   *
   * @param enable <code>true</code> to enable the edit handler of this edge
   * editor, <code>false</code> to disable it.
   */
  public void setHandlerEnabled(final boolean enable) {
    this.handlerEnabled = enable;
  }

  /**
   * Factory method that provides a suitable <code>EdgeEditor</code> for
   * this type of editor.
   *
   * @return the <code>EdgeEditor</code> instance used by this instance.
   */
  protected EdgeEditor createEditHandler() {
    // Snaps to segments and bends only, with no guides, node or grid snapping and no preview.
    final EdgeEditor handler = new EdgeEditor(context);
    handler.setShowingGuides(false);
    handler.setSnappingToSegments(true);
    handler.setSnappingToNodes(false);
    handler.setSnappingToBends(true);
    handler.setSnappingToGrid(false);
    handler.setShowingPreview(false);
    return handler;
  }

  /**
   * Specifies whether edges will be routed around nodes that are in their way.
   *
   * @return <code>true</code> if edges will be routed around nodes,
   * <code>false</code> otherwise.
   */
  public boolean isRouteAroundNodes() {
    return routeAroundNodes;
  }

  /**
   * Specifies whether newly inserted route points will be marked.
   *
   * @param markPoints specifies whether newly inserted route points will be
   * marked.
   */
  public void setMarkPoints(final boolean markPoints) {
    this.markPoints = markPoints;
  }

  /**
   * Specifies whether newly inserted route points will be marked.
   *
   * @return <code>true</code> if newly inserted route points will be marked,
   * <code>false</code> otherwise.
   */
  public boolean isMarkPoints() {
    return markPoints;
  }

  /**
   * Specified whether edges will be routed around nodes that are in their way.
   *
   * @param routeAroundNodes specifies whether edges will be routed around nodes
   * that are in their way.
   */
  public void setRouteAroundNodes(final boolean routeAroundNodes) {
    this.routeAroundNodes = routeAroundNodes;
  }

  /**
   * Starts adding a route to an edge with this controller by creating the
   * necessary handles and point movers.
   */
  public void startRouting(final double x, final double y) {
    // Stored so refreshRouting can replay the position.
    lastX = x;
    lastY = y;
    anchor = new Point2(x, y);
    Link hitLink = null;
    // A hit bend (getLink) takes precedence over a hit edge (getEdge) further down.
    final HitResult hit = hitTest(x, y);
    currentPath = null;
    hitLink = hit.getLink();
    if (isHandlerEnabled() && getEditHandler() != null) {
      getEditHandler().initialize(context);
    }

    // Pairs from an earlier session must not be moved again.
    movedPairs.clear();

    // Walks the graph's selected bends and turns off their highlight.
    if (unmarkBends) {
      for (final PointCursor pc = getGraph().selectedBends(); pc.valid(); pc.next()) {
        pc.current().setHighlighted(false);
      }
    }
    if (clearNodeSelection) {
      for (final NodeCursor nc = getGraph().selectedNodes(); nc.valid(); nc.next()) {
        getGraph().setSelected(nc.node(), false);
      }
    }
    // Starts unbounded; restrictBounds narrows it only when an end segment attached to a node is
    // involved.
    bounds = new Bounds();

    Connector path = null;
    Edge startEdge = null;
    if (hitLink != null) {
      // The edge is backed up before insertPoint or routeSegment changes its route.
      getGraph().backupEdges(new EdgeAction(hitLink.getEdge()).edges());
      // The hit bend is passed as the fallback point to drag when no nearer bend or segment is
      // found.
      insertPoint(bounds, path = getGraph().routeOf(hitLink.getEdge()), hitLink, movedPairs);
    } else {
      startEdge = hit.getEdge();
      if (startEdge != null) {
        getGraph().backupEdges(new EdgeAction(startEdge).edges());
        // The press coordinates pick the segment to split or slide.
        routeSegment(bounds, path = getGraph().routeOf(startEdge), x, y, movedPairs);
      }
    }
    // Nothing to drag: the handler and the editor uninstall without activating.
    if (movedPairs.isEmpty()) {
      currentPath = null;
      if (getEditHandler() != null && isHandlerEnabled()) {
        getEditHandler().uninstall();
      }
      uninstall();
      return;
    }
    // From here on a session is really running.
    currentPath = path;
    if (getEditHandler() != null && isHandlerEnabled()) {
      getEditHandler().initialize(context);
      // Stays true only if no pair has an end bound to a routed port; then a plain clamping mover
      // is added instead.
      boolean needsClampMover = true;
      // Sets remove duplicate handles, since one primary handle appears in two pairs.
      final Set segmentHandles = new HashSet();
      final Set endpointHandles = new HashSet();
      for (final Iterator it = movedPairs.iterator(); it.hasNext(); ) {
        final EdgePair pair = (EdgePair) it.next();
        if (pair.getFirst() instanceof EndpointHandle) {
          endpointHandles.add(pair.getFirst());
        } else if (pair.getFirst() instanceof SegmentHandle) {
          segmentHandles.add(pair.getFirst());
        }
        if (pair.getSecond() instanceof EndpointHandle) {
          endpointHandles.add(pair.getSecond());
        } else if (pair.getSecond() instanceof SegmentHandle) {
          segmentHandles.add(pair.getSecond());
        }
      }
      // All handles taking part are registered once before the pairs themselves.
      getEditHandler().addPoints(anchor, Collections.EMPTY_SET, endpointHandles, segmentHandles, ObjectUtils.wrap(null));
      for (final Iterator it = movedPairs.iterator(); it.hasNext(); ) {
        final EdgePair pair = (EdgePair) it.next();
        getEditHandler().addPair(pair);
        // 0 for a pair lying on a horizontal line, 1 for a vertical one, -1 otherwise, as computed
        // by directionOf.
        final byte dir = directionOf(pair);

        // add point movers if needed
        EdgeEnd end = pair.getSecond();
        // Each end bound to a routed port gets its own mover so the dragged point follows that
        // port's constraint.
        if (end instanceof ConstrainedSegment) {
          final ConstrainedSegment seg = (ConstrainedSegment) end;
          if (seg.isRouted()) {
            getEditHandler().addMover(createPointMover(seg, dir));
            needsClampMover = false;
          }
        }
        end = pair.getFirst();
        if (end instanceof ConstrainedSegment) {
          final ConstrainedSegment seg = (ConstrainedSegment) end;
          if (seg.isRouted()) {
            getEditHandler().addMover(createPointMover(seg, dir));
            needsClampMover = false;
          }
        }
      }
      if (needsClampMover) {
        // Fallback mover that only clamps to bounds and reports which coordinate changed: with
        // maxX 100 and q.x 120, q.x becomes 100 and bit 1 is set; bit 2 is set for a changed y.
        getEditHandler().addMover(new PointMover(Double.MAX_VALUE) {
          public boolean isValidMove(final Point2 p, final Point2 q, final byte dir) {
            return false;
          }

          public byte move(final Point2 anchor, final Point2D.Double q, byte dir) {
            final double x = q.getX();
            final double y = q.getY();
            bounds.clampPoint(q);
            if (x != q.getX()) {
              dir |= 1;
            }
            if (y != q.getY()) {
              dir |= 2;
            }
            return dir;
          }
        });
      }
    }
    // Installed once per session. The removal of the routed edge aborts the session.
    if (graphListener == null) {
      graphListener = new GraphListener() {
        public void onGraphChanged(final GraphEvent e) {
          if (e.getType() == GraphEvent.PRE_EDGE_REMOVAL && e.getSource().equals(currentPath.getEdge())) {
            resetRouting();
          }
        }
      };
      getGraph().addListener(graphListener);
    }
    // Removed again in uninstall, so it is attached once per session.
    context.addPropertyChangeListener("Graph2D", graphChangeListener);
    // The editor becomes active only after every pair, mover and listener is in place.
    setActive(true);
  }

  /**
   * Replays onDrag at the last coordinates, which applies that position and then ends the session.
   */
  public void refreshRouting() {
    if (isActive()) {
      onDrag(lastX, lastY);
    }
  }

  /**
   * Aborts without the final cleanup that onDrag performs: no redundant-point removal and no
   * onPointMoved calls.
   */
  private void resetRouting() {
    if (getEditHandler() != null && isHandlerEnabled()) {
      getEditHandler().uninstall();
    }
    setActive(false);
    currentPath = null;
    movedPairs.clear();
    uninstall();
  }

  /**
   * Removes the listeners installed by this editor and uninstalls it.
   */
  public void uninstall() {
    if (graphListener != null) {
      getGraph().removeListener(graphListener);
      graphListener = null;
    }
    context.removePropertyChangeListener("Graph2D", graphChangeListener);
    super.uninstall();
  }

  /**
   * Builds a mover for a pair end tied to a port. The drag offset from anchor is snapped by the
   * port's constraint. For a horizontal pair (dir 0) the y of q is replaced by anchor.y plus the
   * snapped shift, and for a vertical pair (dir 1) the x of q is replaced the same way. The
   * returned bits say which axis the snap changed: 1 for x, 2 for y, 3 for both.
   */
  private PointMover createPointMover(final ConstrainedSegment info, final byte dir) {
    return new PointMover(Double.MAX_VALUE) {
      public boolean isValidMove(final Point2 p, final Point2 q, final byte dir) {
        return false;
      }

      public byte move(final Point2 start, final Point2D.Double q, final byte flags) {
        final double x = q.getX();
        final double y = q.getY();
        final double snappedX = x - anchor.x;
        final double snappedY = y - anchor.y;
        final Point2 portTarget = info.snapPoint(snappedX, snappedY);
        // Axis.computeTarget drops a shift that opposes the drag: with anchor.y 50 and a drag to y
        // 60, a shift of 4 gives 54 but a shift of -4 gives 50.
        final AxisPair axes = new AxisPair(anchor, x, y);
        final Point2 ptarget = info.getPoint();

        switch (dir) {
          case 0:
            q.setLocation(x, axes.yAxis.computeTarget(portTarget.getY() - ptarget.getY()));
            break;
          case 1:
            q.setLocation(axes.xAxis.computeTarget(portTarget.getX() - ptarget.getX()), y);
            break;
          default:
            break;
        }
        if (snappedX != portTarget.getX()) {
          return snappedY != portTarget.getY() ? (byte) 3 : (byte) 1;
        }
        return snappedY != portTarget.getY() ? (byte) 2 : (byte) 0;
      }
    };
  }

  /**
   * Null outside an editing session.
   */
  protected Connector getCurrentPath() {
    return currentPath;
  }

  /**
   * Chooses the bend to drag from the press position and pairs it with its neighbors. A bend
   * within 10 model units of the press wins. Otherwise two coincident bends are inserted where the
   * hit segment starts, and the first of them is dragged. Each neighbor is either the adjacent
   * bend or, at the route's ends, a port-bound segment, in which case the bounds are narrowed to
   * the node box. Returns the chosen bend, or the given link when nothing was found.
   */
  protected Link insertPoint(final Bounds bounds, final Connector path, Link nearestPoint, final Collection target) {
    // The press event is used instead of the startRouting coordinates, converted to model space.
    final double tx = context.toModelX(pressEvent.getX());
    final double ty = context.toModelY(pressEvent.getY());
    // insert point to edge
    final boolean routeHorizontal = straightenRoute(path);
    Link bestGuess = path.first();
    double bestDelta = Double.MAX_VALUE;
    for (int i = 0; i < path.size(); ++i) {
      final Link bend = path.getLink(i);
      final double delta = Point2.distance(tx, ty, bend.getX(), bend.getY());
      if (delta < bestDelta) {
        bestGuess = bend;
        bestDelta = delta;
      }
    }
    // Distance measured in model units from the press to each bend's center.
    if (bestDelta < 10) {
      nearestPoint = bestGuess;
    } else {
      final int segment = path.findSegment(tx, ty);
      // A non-positive segment index leaves the route unchanged and keeps the passed-in link.
      if (segment > 0) {
        if (segment > path.size()) {
          // Beyond the last bend: both new bends copy the last bend's position (the source point
          // when there are no bends).
          final Point2 last = pointAt(path, path.size());
          nearestPoint = path.addPoint(last.getX(), last.getY());
          path.addPoint(path.last().getX(), path.last().getY());
        } else {
          bestGuess = path.getLink(segment - 1);
          // Both inserts use the coordinates of the bend at the segment's start, so the new points
          // add zero-length pieces that the drag then pulls apart.
          nearestPoint = path.insert(bestGuess.getX(), bestGuess.getY(), bestGuess, 1);
          path.insert(bestGuess.getX(), bestGuess.getY(), bestGuess, 1);
        }
      }
    }
    if (nearestPoint != null && markPoints) {
      nearestPoint.setHighlighted(true);
    }
    if (nearestPoint != null) {
      final int nearestIndex = indexOfPoint(path, nearestPoint);
      final boolean hasPrev = nearestIndex > 0;
      final boolean hasNext = nearestIndex < path.size() - 1;
      // With a horizontal first segment, nearestIndex 0 gives false and nearestIndex 1 gives true;
      // the value alternates from bend to bend.
      final boolean horizontal = routeHorizontal == (nearestIndex % 2 == 1);
      final boolean vertical = !horizontal;

      // Direction 3 combines the values 1 and 2 given to the neighbors, so the primary bend can
      // move on both axes.
      final EndpointHandle primary = new EndpointHandle(nearestPoint, new Point2(nearestPoint.getX(), nearestPoint.getY()), (byte) 3);
      if (hasPrev) {
        bestGuess = path.getLink(nearestIndex - 1);
        final EndpointHandle neighbor = new EndpointHandle(bestGuess, new Point2(bestGuess.getX(), bestGuess.getY()),
                                                           horizontal ? (byte) 1 : (byte) 2);
        target.add(new EdgePair(primary, neighbor));
      } else {
        // First bend: the source port takes the place of the previous neighbor, and the bounds
        // keep the port inside the source node box.
        final ConstrainedSegment pathSeg = new ConstrainedSegment(Port.sourcePort(path), path.getSourceOffsets(), pointAt(path, 0), horizontal ? (byte) 1 : (byte) 2);
        restrictBounds(bounds, tx, ty, path.getSourceBox(), path.getSourceOffsets(), vertical, horizontal);
        target.add(new EdgePair(primary, pathSeg));
      }
      if (hasNext) {
        bestGuess = path.getLink(nearestIndex + 1);
        final EndpointHandle neighbor = new EndpointHandle(bestGuess, new Point2(bestGuess.getX(), bestGuess.getY()),
                                                           vertical ? (byte) 1 : (byte) 2);
        target.add(new EdgePair(primary, neighbor));
      } else {
        // Last bend: index size()+1 is the target point, and the target node box limits the range.
        final ConstrainedSegment pathSeg = new ConstrainedSegment(Port.targetPort(path), path.getTargetOffsets(), pointAt(path, path.size() + 1), vertical ? (byte) 1 : (byte) 2);
        restrictBounds(bounds, tx, ty, path.getTargetBox(), path.getTargetOffsets(), horizontal, vertical);
        target.add(new EdgePair(primary, pathSeg));
      }
    }
    getGraph().updateView();
    return nearestPoint;
  }

  /**
   * Prepares a drag of the segment under the press. It normalizes the route, then either inserts
   * two coincident bends that split the segment or pairs up the existing bends (or a port segment)
   * around it. The resulting pairs are added to target and their bends are highlighted.
   */
  protected void routeSegment(final Bounds bounds, final Connector path, final double tx, final double ty, final Collection target) {
    final boolean horizontal = straightenRoute(path);

    // A route without bends is handled by building a detour instead.
    if (path.size() == 0) {
      routeSingleSegment(bounds, path, tx, ty, target, horizontal);
      return;
    }

    // determine edge segment to be split
    int nearestIndex = path.findSegment(tx, ty);

    // Indices below 1 are raised to 1, so the branch below always runs.
    nearestIndex = Math.max(1, nearestIndex);

    // Converted the same way as dragged points in updateEdges.
    final double startX = toX(tx);
    final double startY = toY(ty);

    Link resultLink = null;
    Link primaryGuide = null;
    Link secondaryGuide = null;
    // With a horizontal first segment, index 2 gives true and index 1 gives false.
    final boolean horizontal2 = horizontal == (nearestIndex % 2 == 0);
    final boolean vertical = !horizontal2;
    byte primaryDir = horizontal2 ? (byte) 1 : (byte) 2;
    if (nearestIndex >= 1) {
      // The press lies on the final segment leading to the target.
      if (nearestIndex > path.size()) {
        // No insertion allowed: the last bend and the target port slide together, inside the
        // target box.
        if (!routeAroundNodes && !isEnabledFor(pressEvent)) {
          final EndpointHandle primary = new EndpointHandle(path.last(), pointAt(path, path.size()), horizontal2 ? (byte) 1 : (byte) 2);
          final ConstrainedSegment pathSeg = new ConstrainedSegment(Port.targetPort(path), path.getTargetOffsets(), pointAt(path, path.size() + 1), horizontal2 ? (byte) 1 : (byte) 2);
          restrictBounds(bounds, startX, startY, path.getTargetBox(), path.getTargetOffsets(), vertical, horizontal2);
          target.add(new EdgePair(primary, pathSeg));
        } else {
          // Index size()+2 is past the bends, so pointAt returns the target point.
          final Point2 referencePoint = pointAt(path, path.size() + 2);

          // append the new points at the end of the route
          if (!horizontal2) {
            // Two bends at the same spot are appended; the first is dragged on both axes and
            // paired with the bend before it and with the second new bend.
            primaryGuide = path.addPoint(startX, referencePoint.y);
            primaryDir = 3;
            resultLink = path.addPoint(startX, referencePoint.y);
            secondaryGuide = path.getLink(indexOfPoint(path, primaryGuide) - 1);
          } else {
            primaryGuide = path.addPoint(referencePoint.x, startY);
            primaryDir = 3;
            resultLink = path.addPoint(referencePoint.x, startY);
            secondaryGuide = path.getLink(indexOfPoint(path, primaryGuide) - 1);
          }
        }
      } else {
        // Bend at the start of the pressed segment.
        final Link prev = path.getLink(nearestIndex - 1);

        // Splitting happens when the press is enabled by isEnabledFor, or when the first segment
        // is hit and routeAroundNodes is set (&& binds tighter than ||).
        if (isEnabledFor(pressEvent) || nearestIndex == 1 && routeAroundNodes) {
          if (nearestIndex == 1) {
            final Point2 referencePoint = pointAt(path, nearestIndex);
            // insert source point by splitting the edge segment between the neighbors
            if (!horizontal2) {
              resultLink = path.insert(startX, referencePoint.y, prev, 1);
              primaryDir = 3;
              primaryGuide = path.insert(startX, referencePoint.y, prev, 1);
              // The existing first bend acts as the second guide, so the new pair is tied to it.
              secondaryGuide = prev;
            } else {
              resultLink = path.insert(referencePoint.x, startY, prev, 1);
              primaryDir = 3;
              primaryGuide = path.insert(referencePoint.x, startY, prev, 1);
              secondaryGuide = prev;
            }
          } else {
            final Point2 referencePoint = pointAt(path, nearestIndex);

            if (!horizontal2) {
              primaryGuide = path.insert(startX, referencePoint.y, prev, 1);
              primaryDir = 3;
              resultLink = path.insert(startX, referencePoint.y, prev, 1);
              secondaryGuide = path.getLink(indexOfPoint(path, primaryGuide) - 1);
            } else {
              primaryGuide = path.insert(referencePoint.x, startY, prev, 1);
              primaryDir = 3;
              resultLink = path.insert(referencePoint.x, startY, prev, 1);
              secondaryGuide = path.getLink(indexOfPoint(path, primaryGuide) - 1);
            }
          }
        } else {
          // No insertion: the existing bend before the segment is dragged together with the one
          // before it.
          if (nearestIndex > 1) {
            secondaryGuide = path.getLink(nearestIndex - 2);
            primaryGuide = prev;
          } else {
            // First segment without insertion: the first bend slides with the source port, inside
            // the source box.
            final EndpointHandle primary = new EndpointHandle(path.first(), pointAt(path, 1), horizontal2 ? (byte) 1 : (byte) 2);
            restrictBounds(bounds, startX, startY, path.getSourceBox(), path.getSourceOffsets(), vertical, horizontal2);
            final ConstrainedSegment pathSeg = new ConstrainedSegment(Port.sourcePort(path), path.getSourceOffsets(), pointAt(path, 0), horizontal2 ? (byte) 1 : (byte) 2);
            target.add(new EdgePair(primary, pathSeg));
          }
        }
      }
    }
    // The primary bend is paired with each guide that exists; the secondary guide keeps the
    // segment's axis and the result link gets the other one.
    if (primaryGuide != null) {
      final EndpointHandle primary = new EndpointHandle(primaryGuide, new Point2(primaryGuide.getX(), primaryGuide.getY()), primaryDir);
      if (secondaryGuide != null) {
        final EndpointHandle neighbor = new EndpointHandle(secondaryGuide, new Point2(secondaryGuide.getX(), secondaryGuide.getY()),
                                                           horizontal2 ? (byte) 1 : (byte) 2);
        target.add(new EdgePair(primary, neighbor));
      }
      if (resultLink != null) {
        final EndpointHandle neighbor = new EndpointHandle(resultLink, new Point2(resultLink.getX(), resultLink.getY()),
                                                           horizontal2 ? (byte) 2 : (byte) 1);
        target.add(new EdgePair(primary, neighbor));
      }
    }
    // Highlights every bend taken from EndpointHandle ends in target; port segments have no bend
    // to mark.
    if (markPoints && !target.isEmpty()) {
      for (final Iterator iter = collectEndpoints(target).iterator(); iter.hasNext(); ) {
        final Link bend = (Link) iter.next();
        bend.setHighlighted(true);
      }
    }
    getGraph().updateView();
  }

  /**
   * Handles an edge with no bends. When insertion is not allowed, both ports move as one straight
   * segment whose perpendicular range is limited by both node boxes. Otherwise four bends form a
   * detour through the press. For example, with source (0,0), target (100,20) and press (50,80),
   * the bends are (25,0), (25,80), (75,80), (75,20), and the piece at y 80 is dragged.
   */
  private void routeSingleSegment(final Bounds bounds, final Connector path, final double tx, final double ty, final Collection target, final boolean horizontal) {
    final Point2 sourcePoint = pointAt(path, 0);
    final Point2 targetPoint = pointAt(path, 1);
    final double dx = sourcePoint.x - targetPoint.x;
    final double dy = sourcePoint.y - targetPoint.y;
    if (!routeAroundNodes && !isEnabledFor(pressEvent)) {
      // Any horizontal offset makes the segment count as horizontal, even for a diagonal line.
      if (dx != 0) {
        // handle as horizontal...
        restrictBounds(bounds, tx, ty, path.getSourceBox(), path.getSourceOffsets(), true, false);
        restrictBounds(bounds, tx, ty, path.getTargetBox(), path.getTargetOffsets(), true, false);
        final ConstrainedSegment sourceSeg = new ConstrainedSegment(Port.sourcePort(path), path.getSourceOffsets(), pointAt(path, 0), (byte) 2);
        final ConstrainedSegment targetSeg = new ConstrainedSegment(Port.targetPort(path), path.getTargetOffsets(), pointAt(path, 1), (byte) 2);
        target.add(new EdgePair(sourceSeg, targetSeg));
      } else if (dy != 0) {
        // handle as vertical...
        restrictBounds(bounds, tx, ty, path.getSourceBox(), path.getSourceOffsets(), false, true);
        restrictBounds(bounds, tx, ty, path.getTargetBox(), path.getTargetOffsets(), false, true);
        final ConstrainedSegment sourceSeg = new ConstrainedSegment(Port.sourcePort(path), path.getSourceOffsets(), pointAt(path, 0), (byte) 1);
        final ConstrainedSegment targetSeg = new ConstrainedSegment(Port.targetPort(path), path.getTargetOffsets(), pointAt(path, 1), (byte) 1);
        target.add(new EdgePair(sourceSeg, targetSeg));
      }
      return;
    }
    final Link newLink1;
    final Link newLink2;

    // split the straight connection along its dominant direction and lead it
    // through the given coordinate
    if (Math.abs(dx) > Math.abs(dy)) {
      // detour through the given y-coordinate
      final double midX = 0.5 * (sourcePoint.x + tx);
      final double midXGoal = 0.5 * (targetPoint.x + tx);
      path.addPoint(midX, sourcePoint.y);
      newLink1 = path.addPoint(midX, ty);
      newLink2 = path.addPoint(midXGoal, ty);
      path.addPoint(midXGoal, targetPoint.y);
    } else {
      // detour through the given x-coordinate
      final double midY = 0.5 * (sourcePoint.y + ty);
      final double midYGoal = 0.5 * (targetPoint.y + ty);
      path.addPoint(sourcePoint.x, midY);
      newLink1 = path.addPoint(tx, midY);
      newLink2 = path.addPoint(tx, midYGoal);
      path.addPoint(targetPoint.x, midYGoal);
    }
    // Only the two middle bends of the detour are dragged.
    final EndpointHandle primary = new EndpointHandle(newLink1, new Point2(newLink1.getX(), newLink1.getY()), horizontal ? (byte) 2 : (byte) 1);
    final EndpointHandle neighbor = new EndpointHandle(newLink2, new Point2(newLink2.getX(), newLink2.getY()), horizontal ? (byte) 2 : (byte) 1);
    target.add(new EdgePair(primary, neighbor));
    if (markPoints) {
      newLink1.setHighlighted(true);
      newLink2.setHighlighted(true);
    }
    getGraph().updateView();
  }

  /**
   * Narrows the bounds so that a segment ending at the given node box keeps
   * meeting that box.
   */
  private void restrictBounds(final Bounds bounds, final double tx, final double ty, final Anchor2 box, final Anchor offsets, final boolean vertical, final boolean horizontal) {
    if (vertical) {
      // The shift is the press's distance from the port, so the allowed range is the box range
      // moved by that amount: box y 100, height 40, port y 120 and press y 130 give [110,150].
      final double shiftY = ty - offsets.computeY(box);
      // The result is intersected with any range set earlier.
      bounds.setMinY(Math.max(bounds.getMinY(), box.getY() + shiftY));
      bounds.setMaxY(Math.min(bounds.getMaxY(), box.getY() + box.getHeight() + shiftY));
    }
    if (horizontal) {
      final double shiftX = tx - offsets.computeX(box);
      bounds.setMinX(Math.max(bounds.getMinX(), box.getX() + shiftX));
      bounds.setMaxX(Math.min(bounds.getMaxX(), box.getX() + box.getWidth() + shiftX));
    }
  }

  /**
   * Collects the bends behind all EndpointHandle ends in the pairs; the set drops a bend that
   * appears in two pairs, and the iteration order is unspecified.
   */
  private Collection collectEndpoints(final Collection pairs) {
    final Collection collect = new HashSet();
    for (final Iterator it = pairs.iterator(); it.hasNext(); ) {
      final EdgePair pair = (EdgePair) it.next();
      if (pair.getFirst() instanceof EndpointHandle) {
        collect.add(((EndpointHandle) pair.getFirst()).getLink());
      }
      if (pair.getSecond() instanceof EndpointHandle) {
        collect.add(((EndpointHandle) pair.getSecond()).getLink());
      }
    }
    return collect;
  }

  /**
   * Compares by identity and returns -1 when the link is not in the route.
   */
  private int indexOfPoint(final Connector path, final Link point) {
    for (int i = 0; i < path.size(); ++i) {
      if (path.getLink(i) == point) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Holding the modifier keys turns off snapping for this step.
   */
  public void dragTo(final double x, final double y) {
    lastX = x;
    lastY = y;
    updateEdges(x, y, !matchesModifiers(dragEvent));
  }

  /**
   * @param snap whether the edit handler's snapping is applied to the point
   */
  private void updateEdges(double x, double y, final boolean snap) {
    // Nothing to move: only the handler's snapping state is reset.
    if (movedPairs.isEmpty()) {
      if (getEditHandler() != null && isHandlerEnabled()) {
        getEditHandler().reset();
      }
      return;
    }
    x = toX(x);
    y = toY(y);
    final Point2D.Double q = new Point2D.Double(x, y);
    // Clamped before snapping, and again after it, because snapping can move the point outside the
    // bounds.
    bounds.clampPoint(q);
    x = q.x;
    y = q.y;
    boolean ok = true;
    if (getEditHandler() != null && isHandlerEnabled()) {
      if (snap) {
        final Point2 q2 = getEditHandler().snap(new Point2(x, y));
        final Point2D.Double q3 = new Point2D.Double(q2.x, q2.y);
        bounds.clampPoint(q3);
        x = q3.x;
        y = q3.y;
      } else {
        getEditHandler().reset();
      }
    } else {
      // Without a handler, routed port ends decide the point. Each routed end fixes one axis
      // through AxisPair. A second, different value for an axis that is already set invalidates
      // the result, and then nothing moves.
      final double dx = x - anchor.x;
      final double dy = y - anchor.y;
      final AxisPair axes = new AxisPair(anchor, x, y);
      edges:
      for (final Iterator it = movedPairs.iterator(); it.hasNext(); ) {
        final EdgePair pair = (EdgePair) it.next();
        final byte dir = directionOf(pair);
        EdgeEnd end;
        Point2 portSource = null;
        Point2 portTarget = null;

        end = pair.getSecond();
        // The second end is checked before the first; a snap that would put the dragged point
        // outside the bounds stops the loop as invalid.
        if (end instanceof ConstrainedSegment && ((ConstrainedSegment) end).isRouted()) {
          portTarget = ((ConstrainedSegment) end).snapPoint(dx, dy);
          final Point2 snapPoint = offsetPoint(portTarget, end.getPoint(), dir);
          if (!(bounds.contains(snapPoint.getX(), snapPoint.getY()))) {
            axes.invalidate();
            break;
          }
        }
        end = pair.getFirst();
        if (end instanceof ConstrainedSegment && ((ConstrainedSegment) end).isRouted()) {
          portSource = ((ConstrainedSegment) end).snapPoint(dx, dy);
          final Point2 snapPoint = offsetPoint(portSource, end.getPoint(), dir);
          if (!(bounds.contains(snapPoint.getX(), snapPoint.getY()))) {
            axes.invalidate();
            break;
          }
        }
        if (portTarget != null) {
          if (portSource != null) {
            switch (dir) {
              case 0:
                // Both ends of a horizontal pair are port-bound: their snapped y values must agree
                // within sameCoordinate, and y then becomes the mean of the two shifts, e.g.
                // shifts 4 and 6 give 5.
                if (!sameCoordinate(portTarget.y, portSource.y)) {
                  axes.invalidate();
                  break edges;
                }
                final Point2 p1 = pair.getSecond().getPoint();
                final Point2 p2 = pair.getFirst().getPoint();
                // straighten out line
                axes.yAxis.setValue((portTarget.y - p1.y + portSource.y - p2.y) * 0.5);
                if (!axes.isValid()) {
                  break edges;
                }
                break;

              case 1:
                if (!sameCoordinate(portTarget.x, portSource.x)) {
                  axes.invalidate();
                  break edges;
                }
                final Point2 p3 = pair.getSecond().getPoint();
                final Point2 p4 = pair.getFirst().getPoint();
                axes.xAxis.setValue((portTarget.x - p3.x + portSource.x - p4.x) * 0.5);
                if (!axes.isValid()) {
                  break edges;
                }
                break;

              default:
                break;
            }
            // Pairs with two port ends are fully handled above.
            continue;
          }
          final Point2 p5 = pair.getSecond().getPoint();
          axes.moveBy(portTarget.x - p5.x, portTarget.y - p5.y, dir);
          if (!axes.isValid()) {
            break;
          }
        } else if (portSource != null) {
          final Point2 p6 = pair.getFirst().getPoint();
          axes.moveBy(portSource.x - p6.x, portSource.y - p6.y, dir);
          if (!axes.isValid()) {
            break;
          }
        }
      }
      ok = axes.isValid();
      x = axes.xAxis.getValue();
      y = axes.yAxis.getValue();
    }
    // An invalid result leaves every pair where the previous step put it.
    if (ok) {
      movePairs(x - anchor.x, y - anchor.y, movedPairs);
      getGraph().updateView();
    }
  }

  /**
   * Returns the position the dragged point would take when the end point moves to the snapped
   * port: only the coordinate across the pair's axis is shifted by the anchor's offset.
   */
  private Point2 offsetPoint(final Point2 target, final Point2 sourcePoint, final byte dir) {
    switch (dir) {
      case 0:
        return new Point2(target.x, target.y + anchor.y - sourcePoint.y);
      case 1:
        return new Point2(target.x + anchor.x - sourcePoint.x, target.y);
      default:
        return target;
    }
  }

  private boolean sameCoordinate(final double x, final double y) {
    // The tolerance is 0.1 screen units, and scales below 1 count as 1: at scale 2 two values may
    // differ by 0.05, at scale 0.5 by 0.1.
    return Math.abs(x - y) * Math.max(1.0, context.getScale()) <= 0.1;
  }

  /**
   * Points (10,5) and (10,40) give 1 (vertical); equal y gives 0; points on neither line give -1.
   * Coincident points fall back on the handles' getDx and getDy values.
   */
  private static byte directionOf(final EdgePair pair) {
    final EdgeEnd toEnd = pair.getSecond();
    final EdgeEnd fromEnd = pair.getFirst();
    final double dx = toEnd.getPoint().x - fromEnd.getPoint().x;
    final double dy = toEnd.getPoint().y - fromEnd.getPoint().y;
    byte dir;
    if (dx == 0 && (dy != 0 || toEnd.getDx() != fromEnd.getDx())) {
      dir = 1;
    } else {
      if (dy == 0 && (dx != 0 || toEnd.getDy() != fromEnd.getDy())) {
        dir = 0;
      } else {
        dir = -1;
      }
    }
    return dir;
  }

  /**
   * Every pair receives the same offset from the anchor.
   */
  private void movePairs(final double x, final double y, final List pairs) {
    for (int i = 0; i < pairs.size(); ++i) {
      ((EdgePair) pairs.get(i)).move(x, y);
    }
  }

  /**
   * Applies the final position (with snapping unless the release event's modifiers match) and then
   * ends the session. It reports each moved bend through onPointMoved, drops coincident bends,
   * optionally removes bends inside the end nodes, and clears all session state before
   * uninstalling.
   */
  public void onDrag(final double x, final double y) {
    super.onDrag(x, y);
    updateEdges(x, y, !matchesModifiers(releaseEvent));
    if (getEditHandler() != null && isHandlerEnabled()) {
      getEditHandler().uninstall();
    }
    for (final Iterator it = collectEndpoints(movedPairs).iterator(); it.hasNext(); ) {
      final Link link = (Link) it.next();
      onPointMoved(link, link.getX(), link.getY());
    }
    if (currentPath != null) {
      removeRedundantPoints(currentPath);
      if (removeBendsInNodes) {
        cleanupRoute(currentPath);
      }
      currentPath = null;
    }
    movedPairs.clear();
    setActive(false);
    uninstall();
  }

  /**
   * Treated exactly like the final drag step.
   */
  public void onMove(final double x, final double y) {
    onDrag(x, y);
  }

  // index 0 is the source point, index size()+1 the target point
  private static Point2 pointAt(final Connector path, final int index) {
    // The end points come from the edge's graph; bends are returned as new Point2 copies, so with
    // two bends index 3 is the target.
    final Graph graph = (Graph) path.getEdge().getModel();
    if (index < 1) {
      return graph.sourcePoint(path.getEdge());
    } else if (index > path.size()) {
      return graph.targetPoint(path.getEdge());
    }
    final Link bend = path.getLink(index - 1);
    return new Point2(bend.getX(), bend.getY());
  }


  /**
   * Normalizes the given route so that its segments alternate between the
   * horizontal and the vertical direction.
   *
   * @return <code>true</code> if the first segment of the normalized route is
   * horizontal, <code>false</code> otherwise
   */
  public static boolean straightenRoute(final Connector path) {
    if (path.getFixedCount() > 0 || (path.getEdge() == null || path.getEdge().getModel() == null)) { // early bailout.
      return false;
    }
    removeNaNPoints(path);
    // The count includes both end points, so a route with no bends has length 2.
    int pathlen = simplifyRoute(path, path.size() + 2);

    // directed edges with at most one bend
    if (path.getEdge().isDirected()) {
      // A straight diagonal edge gets one bend at (source.x, target.y): source (0,0) and target
      // (30,40) give a bend at (0,40), so the first segment is vertical.
      if (pathlen == 2) {
        final Point2 sourcePoint = pointAt(path, 0);
        final Point2 targetPoint = pointAt(path, 1);
        if (samePoint(sourcePoint, targetPoint)) { // source point == target
          return true;
        }
        if (sourcePoint.x == targetPoint.x) { // vertical
          return false;
        }
        if (sourcePoint.y == targetPoint.y) { // horizontal
          return true;
        }
        path.addFirstPoint(sourcePoint.x, targetPoint.y);
        return false;
      } else if (pathlen == 3) {
        final Point2 sourcePoint = pointAt(path, 0);
        final Point2 intermediatePoint = pointAt(path, 1);
        final Point2 targetPoint = pointAt(path, 2);
        final double dx = intermediatePoint.x - sourcePoint.x;
        final double dy = intermediatePoint.y - sourcePoint.y;
        if (Math.abs(dx) < Math.abs(dy)) {
          path.getLink(0).setPosition(sourcePoint.x, intermediatePoint.y);
          path.addPoint(targetPoint.x, intermediatePoint.y);
          return false;
        } else {
          path.getLink(0).setPosition(intermediatePoint.x, sourcePoint.y);
          path.addPoint(intermediatePoint.x, targetPoint.y);
          return true;
        }
      }
    }

    // remove too short segments at both ends
    double d;
    Point2 q1;
    // Bends closer than MIN_SEGMENT_LENGTH to the target are removed: a last bend at (100,98.5)
    // next to a target at (100,100) goes.
    if (pathlen > 2) {
      final Point2 endPoint = pointAt(path, pathlen - 1);
      final Point2 startPoint = pointAt(path, pathlen - 2);
      d = Point2.distanceBetween(startPoint, endPoint);
      while (d < MIN_SEGMENT_LENGTH && pathlen > 2) {
        path.remove(path.last());
        --pathlen;
        q1 = pointAt(path, pathlen - 2);
        d = Point2.distanceBetween(q1, endPoint);
      }
    }
    // The same trimming is done for bends too close to the source.
    if (pathlen > 2) {
      final Point2 endPoint = pointAt(path, 0);
      final Point2 startPoint = pointAt(path, 1);
      d = Point2.distanceBetween(startPoint, endPoint);
      while (d < MIN_SEGMENT_LENGTH && pathlen > 2) {
        path.remove(path.first());
        --pathlen;
        q1 = pointAt(path, 1);
        d = Point2.distanceBetween(q1, endPoint);
      }
    }
    Point2 sourcePoint = pointAt(path, 0);
    Point2 targetPoint = pointAt(path, 1);
    VectorD delta = new VectorD(targetPoint, sourcePoint);
    // true while the current segment runs vertically
    boolean wasHorizontal = Math.abs(delta.getY()) > Math.abs(delta.getX());
    final boolean horizontal = !wasHorizontal;
    // The first bend is aligned with the source along the first segment's axis.
    if (pathlen > 2) {
      final Link source = path.first();
      if (wasHorizontal) {
        source.setPosition(sourcePoint.x, source.getY());
      } else {
        source.setPosition(source.getX(), sourcePoint.y);
      }
      sourcePoint = new Point2(source.getX(), source.getY());
      wasHorizontal = !wasHorizontal;
    }

    // Walks the remaining bends and aligns each with the previous point, removing collinear ones
    // and inserting a bend where the directions would not alternate.
    for (int i = 1; i < path.size(); ++i) {
      final Link bend = path.getLink(i);
      targetPoint = new Point2(bend.getX(), bend.getY());
      delta = new VectorD(targetPoint, sourcePoint);

      if (delta.getY() == 0 && wasHorizontal || delta.getX() == 0 && !wasHorizontal) {
        // current segment continues the previous one: delete
        path.remove(path.getLink(i - 1));
        --pathlen;
        sourcePoint = targetPoint;
        --i;
      } else {
        if ((Math.abs(delta.getY()) > Math.abs(delta.getX())) != wasHorizontal) {
          // insert new link so that the directions keep alternating
          final Link newLink = path.insert(0.0d, 0.0d, bend, 1);
          ++i;
          ++pathlen;

          // adjust the new link
          if (wasHorizontal) {
            newLink.setPosition(sourcePoint.x, bend.getY());
          } else {
            newLink.setPosition(bend.getX(), sourcePoint.y);
          }
          sourcePoint = new Point2(bend.getX(), bend.getY());
          wasHorizontal = !wasHorizontal;
        }
        if (wasHorizontal) {
          bend.setPosition(sourcePoint.x, bend.getY());
        } else {
          bend.setPosition(bend.getX(), sourcePoint.y);
        }
        sourcePoint = new Point2(bend.getX(), bend.getY());
        wasHorizontal = !wasHorizontal;
      }
    }
    // check last link
    sourcePoint = pointAt(path, pathlen - 2);
    targetPoint = pointAt(path, pathlen - 1);
    delta = new VectorD(targetPoint, sourcePoint);

    // A final segment that would continue its predecessor normally loses the last bend.
    if (delta.getY() == 0 && wasHorizontal || delta.getX() == 0 && !wasHorizontal && pathlen > 2) {
      if (pathlen == 3) {
        final Point2 farPoint = pointAt(path, pathlen - 3);
        final VectorD farVector = new VectorD(farPoint, sourcePoint);
        // When the dot product of the two vectors is positive, a copy of the last bend is appended
        // instead and the method returns early.
        if ((farVector.getX() * delta.getX() + farVector.getY() * delta.getY()) > 0) {
          // add one
          path.addPoint(sourcePoint.getX(), sourcePoint.getY());
          ++pathlen;
          return horizontal;
        }
      }
      // last segment continues the previous one: delete
      path.remove(path.last());
      --pathlen;
      sourcePoint = pointAt(path, pathlen - 2);
      delta = new VectorD(targetPoint, sourcePoint);
    }
    // check length of last segment
    d = delta.length();
    // Bends are removed until the last segment is at least MIN_SEGMENT_LENGTH long or no bends are
    // left.
    while (d < MIN_SEGMENT_LENGTH) {
      if (path.size() > 0) {
        path.remove(path.last());
        --pathlen;
        sourcePoint = pointAt(path, pathlen - 2);
        targetPoint = pointAt(path, pathlen - 1);
        delta = new VectorD(targetPoint, sourcePoint);
        d = delta.length();
        wasHorizontal = !wasHorizontal;
        continue;
      }
      break;
    }
    // A diagonal straight line gets two bends at its midpoint: source (0,0) and target (100,20)
    // give (50,0) and (50,20), so the route starts horizontal.
    if (path.size() == 0) {
      if (sourcePoint.x != targetPoint.x && sourcePoint.y != targetPoint.y) {
        if (Math.abs(delta.getX()) < Math.abs(delta.getY())) {
          final double cx = 0.5 * (sourcePoint.y + targetPoint.y);
          path.addPoint(sourcePoint.x, cx);
          path.addPoint(targetPoint.x, cx);
          ++pathlen;
          return false;
        } else {
          final double cx = 0.5 * (sourcePoint.x + targetPoint.x);
          path.addPoint(cx, sourcePoint.y);
          path.addPoint(cx, targetPoint.y);
          ++pathlen;
          return true;
        }
      }
    } else {
      // Otherwise the last bend is moved to line up with the target.
      if (delta.getY() == 0 || delta.getX() == 0) { // last segment has correct
        // direction
      } else if (!wasHorizontal) {
        path.last().setPosition(sourcePoint.x, targetPoint.getY());
      } else {
        path.last().setPosition(targetPoint.getX(), sourcePoint.y);
      }
      return horizontal;
    }
    return horizontal;
  }

  /**
   * An end point with a NaN coordinate is reset to the origin; bends with a NaN coordinate are
   * removed.
   */
  private static void removeNaNPoints(final Connector path) {
    // trivial checks
    Point2 last = path.getStart();
    if (Double.isNaN(last.getX()) || Double.isNaN(last.getY())) {
      path.setStart(Point2.ORIGIN);
    }
    for (PointCursor pc = path.size() > 0 ? path.pointCursor() : null; pc != null && pc.valid(); pc.next()) {
      final Link bend = pc.current();
      if (Double.isNaN(bend.getX()) || Double.isNaN(bend.getY())) {
        path.remove(bend);
      }
    }
    last = path.getEnd();
    if (Double.isNaN(last.getX()) || Double.isNaN(last.getY())) {
      path.setEnd(Point2.ORIGIN);
    }
  }

  /**
   * Removes bends that coincide with the point before them, then a last bend that coincides with
   * the target, and returns the new point count. For example, source (0,0), bends (0,0) and (5,5)
   * and target (5,5) leave no bends and return 2.
   */
  public static int simplifyRoute(final Connector path, int pathlen) {
    if (path.getFixedCount() > 0 || (path.getEdge() == null || path.getEdge().getModel() == null)) { // early bailout.
      return pathlen;
    }
    for (int i = 1; i < pathlen - 1; ++i) {
      final Point2 p1 = pointAt(path, i);
      final Point2 p2 = pointAt(path, i - 1);
      if (samePoint(p1, p2)) {
        path.remove(path.getLink(i - 1));
        --pathlen;
        --i;
      }
    }
    if (pathlen > 2) {
      final Point2 p1 = pointAt(path, pathlen - 1);
      final Point2 p2 = pointAt(path, pathlen - 2);
      if (samePoint(p1, p2)) {
        path.remove(path.getLink(pathlen - 3));
        --pathlen;
      }
    }
    return pathlen;
  }

  /**
   * Hook called by onDrag once for each moved bend, after the final move; it does nothing here.
   */
  protected void onPointMoved(final Link moved, final double newX, final double newY) {
  }

  /**
   * Removes bends that coincide with the source or the target. Then, for each two consecutive
   * coincident bends, both are removed, which takes out a zero-length pair that was inserted but
   * never dragged apart.
   */
  protected void removeRedundantPoints(final Connector path) {
    if (path.getFixedCount() > 0 || (path.getEdge() == null || path.getEdge().getModel() == null)) { // early bailout.
      return;
    }
    boolean firstCheck = true;
    while (path.size() > 0) {
      if (firstCheck) {
        final Point2 p1 = pointAt(path, 0);
        final Point2 p2 = pointAt(path, 1);
        if (samePoint(p1, p2)) {
          path.remove(path.first());
          continue;
        }
        firstCheck = false;
      }
      if (path.size() > 0) {
        final Point2 p1 = pointAt(path, path.size());
        final Point2 p2 = pointAt(path, path.size() + 1);
        if (samePoint(p1, p2)) {
          path.remove(path.last());
          continue;
        }
      }
      break;
    }
    for (int i = 1; i < path.size(); ++i) {
      final Point2 p1 = pointAt(path, i);
      final Point2 p2 = pointAt(path, i + 1);
      if (samePoint(p1, p2)) {
        final Link bend = path.getLink(i);
        final Link prev = path.getLink(i - 1);
        path.remove(bend);
        path.remove(prev);
        --i;
      }
    }
  }

  /**
   * Runs cleanupRoute on the route of each edge in the collection.
   */
  static void cleanupRoutes(final Graph graph, final Collection edges) {
    for (final Iterator it = edges.iterator(); it.hasNext(); ) {
      // edges must hold Edge objects.
      final Edge edge = (Edge) it.next();
      final Connector routePath = graph.routeOf(edge);
      cleanupRoute(routePath);
    }
  }

  /**
   * Removes bends beyond the fixed ones that lie inside the source node box at the start, or
   * inside the target node box at the end. The graph's addBend or removeBend is called with each
   * removed position, and a loop stops early when remove returns null.
   */
  static void cleanupRoute(final Connector path) {
    final Graph graph = path.getGraph();
    if (path.size() > 0 && path.getEdge() != null && path.getEdge().getModel() != null) {
      // cleanup phase: remove start and end points contained in real source / target nodes
      final Edge e = path.getEdge();
      final Anchor2 sourceRect = path.getSourceBox();

      // cleanup source
      while (path.size() > path.getFixedCount() && sourceRect.contains(path.first().getX(), path.first().getY())) {
        graph.addBend(e, path.first().getPosition());
        if (path.remove(path.first()) == null) {
          break;
        }
      }
      final Anchor2 targetRect = path.getTargetBox();
      // cleanup target
      while (path.size() > path.getFixedCount() && targetRect.contains(path.last().getX(), path.last().getY())) {
        graph.removeBend(e, path.last().getPosition());
        if (null == path.remove(path.last())) {
          break;
        }
      }
    }
  }

  private static boolean samePoint(final Point2 p1, final Point2 p2) {
    // Exact comparison through Double.compare, so NaN matches NaN while 0.0 and -0.0 differ.
    return p1 == p2 || Double.compare(p1.getX(), p2.getX()) == 0 && Double.compare(p1.getY(), p2.getY()) == 0;
  }

  /**
   * The x and y axes of one candidate drag position, sharing one validity flag that either axis
   * can clear.
   */
  private static final class AxisPair {
    final Axis xAxis;
    final Axis yAxis;
    private boolean valid;

    AxisPair(final Point2 anchor, final double x, final double y) {
      xAxis = new Axis(this, anchor.getX(), x);
      yAxis = new Axis(this, anchor.getY(), y);
      valid = true;
    }

    boolean isValid() {
      return valid;
    }

    void invalidate() {
      valid = false;
    }

    /**
     * Only the axis across a horizontal (0) or vertical (1) pair is set; other directions change
     * nothing.
     */
    void moveBy(final double x, final double y, final byte dir) {
      switch (dir) {
        case 0:
          yAxis.setValue(y);
          break;
        case 1:
          xAxis.setValue(x);
          break;
        default:
          break;
      }
    }
  }

  /**
   * One coordinate of the drag. It keeps the anchor value as origin and the raw drag distance as
   * delta. It accepts one value; a later different value invalidates the owner.
   */
  private static final class Axis {
    final AxisPair owner;
    final double origin;
    final double delta;
    private double value;
    private boolean changed;

    Axis(final AxisPair owner, final double origin, final double target) {
      this.owner = owner;
      this.origin = origin;
      value = target;
      delta = target - origin;
    }

    double getValue() {
      return value;
    }

    double computeTarget(final double offset) {
      double newValue;
      // A shift that points against the drag collapses to the origin: origin 50, delta 10 and
      // offset -4 give 50.
      if (offset < 0 && delta > 0 || offset > 0 && delta < 0) {
        newValue = origin;
      } else {
        newValue = origin + offset;
      }
      return newValue;
    }

    void setValue(final double offset) {
      final double newValue = computeTarget(offset);
      if (changed) {
        if (value != newValue) {
          owner.invalidate();
        }
        return;
      }
      value = newValue;
      changed = true;
    }
  }

  /**
   * Segment handle bound to a port. Moving it also moves the port, and snapPoint lets the port's
   * constraint decide where the point may go.
   */
  private static final class ConstrainedSegment extends SegmentHandle {
    private final Port route;

    ConstrainedSegment(final Port route, final Anchor offsets, final Point2 point, final byte directions) {
      super(offsets, point, directions);
      this.route = route;
    }

    Point2 snapPoint(final double x, final double y) {
      // Builds a constraint for the port's node at the shifted point and asks the port's realizer
      // constraint to snap it.
      return route.getRealizer().getConstraint().snap(route, computeRoute(x, y));
    }

    /**
     * Without a port, the segment behaves like a plain SegmentHandle.
     */
    boolean isRouted() {
      return route != null;
    }

    public void moveSegment(final double x, final double y) {
      super.moveSegment(x, y);
      if (isRouted()) {
        route.move(computeRoute(x, y));
      }
    }

    private PortConstraint computeRoute(final double x, final double y) {
      return route.getRealizer().getConstraint().createConstraint(route.getNode(), new Point2(computeX(x), computeY(y)));
    }
  }

  /**
   * Simple bounds implementation for clamping points to an allowed region.
   */
  private static class Bounds {
    /**
     * Defaults to the full double range, so clamping changes nothing until restrictBounds narrows
     * it.
     */
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;

    public Bounds() {
      this(-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public Bounds(final double minX, final double maxX, final double minY, final double maxY) {
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
    }

    public double getMinX() {
      return minX;
    }

    public void setMinX(final double minX) {
      this.minX = minX;
    }

    public double getMaxX() {
      return maxX;
    }

    public void setMaxX(final double maxX) {
      this.maxX = maxX;
    }

    public double getMinY() {
      return minY;
    }

    public void setMinY(final double minY) {
      this.minY = minY;
    }

    public double getMaxY() {
      return maxY;
    }

    public void setMaxY(final double maxY) {
      this.maxY = maxY;
    }

    /**
     * Min checks run after max checks, so when minX 10 exceeds maxX 5, an x of 20 ends at 10.
     */
    public void clampPoint(final Point2D q) {
      if (q.getX() > getMaxX()) {
        q.setLocation(getMaxX(), q.getY());
      }
      if (q.getX() < getMinX()) {
        q.setLocation(getMinX(), q.getY());
      }
      if (q.getY() > getMaxY()) {
        q.setLocation(q.getX(), getMaxY());
      }
      if (q.getY() < getMinY()) {
        q.setLocation(q.getX(), getMinY());
      }
    }

    /**
     * Collapses the y range to a single value; setXRange does the same for x.
     */
    public void setYRange(final double y) {
      setMinY(y);
      setMaxY(y);
    }

    public void setXRange(final double x) {
      setMinX(x);
      setMaxX(x);
    }

    /**
     * Both limits are inclusive.
     */
    boolean contains(final double x, final double y) {
      return getMinX() <= x && x <= getMaxX() && getMinY() <= y && y <= getMaxY();
    }
  }
}
