package app.layout;

import app.geometry.Environment;
import app.geometry.Label;
import app.geometry.LabelModel;
import app.geometry.EdgePath;
import app.graph.NodeMap2;
import app.graph.ChainNode;
import app.graph.Cursor2;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.LinkedChain;
import app.graph.Node2;
import app.graph.GroupMap;
import app.geom.Point2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//========================================================================
/**
 * The EdgeRouter class routes edges that share a group key through
 * connector nodes placed on new layers between adjacent layers, writes
 * the resulting paths back to the original edges, and straightens nearly
 * horizontal and nearly vertical segments of edge paths.
 */
class EdgeRouter {
  // margin added to the bend spacing in smoothBends( ).
  private static final double UNIT = 1.0;

  // the line width of an edge is divided by this factor to get the
  // distance used for the bends added in smoothBends( ).
  private static final double SQRT_2 = Math.sqrt(2.0d);

  // if the slope of a path differs from horizontal or vertical by less than
  // this amount, consider it actually horizontal or vertical, respectively
  private static final double SLOPE_TOLERANCE = 0.51d;

  // fields used during routing process:
  private LinkedChain horizontalChains, verticalChains;
  private Map topAnchors, bottomAnchors;
  private OrderAssigner laneTable;

  /** Constructor to create a new routing algorithm object. */
  public EdgeRouter() {
  }

  /**
   * Set the lane table used to look up the rank given to each
   * connector node, based on the ranks of the connected nodes.
   */
  void setLaneTable (OrderAssigner laneTable) {
    this.laneTable = laneTable;
  }

  /**
   * Tests if every port edge of a route chain has a path entry of
   * size one.
   */
  private static boolean allSingleton (RouteChain rchain, Config.PathStates paths) {
    boolean stop = Config.STOP;
    // A null map gives false, which also keeps every paths.set guarded by allSingle from running
    // when paths is null. An edge with no entry counts as not single.
    if (paths == null) {
      return false;
    }
    boolean result = true;
    Cursor2 ptr = rchain.ports.cursor();
    while (ptr.hasNext()) {
      Config.PathEntry path = (Config.PathEntry)paths.get(ptr.current());
      if (path == null || path.size() != 1) {
        result = false;
        break;
      }
      ptr.advance();if(stop)break;
    } // while
    return result;
  }

  /**
   * Route edges with a source or target key through connector nodes
   * placed on new layers between each pair of adjacent layers, and pass
   * the edge labels on to the new edges if a label map is given.  The
   * original edges that were routed are hidden at the end.
   */
  public void route (Environment env, LayeredGraph layers,
                     Link linkAt, ObstacleChecker checker,
                     GroupMap newLabels, NodeMap2 labelAt, Config.PathStates paths) {
    boolean stop = Config.STOP;
    NodeMap2 modelAt = env.getDataProvider(Config.MODEL_KEY);
    LayerUpdater updater =
      (LayerUpdater)(modelAt != null? modelAt.get(env) : null);
    // Ranks are given to connectors only when there is an active updater and a lane table is set.
    boolean useModel = updater != null && updater.isActive() && laneTable != null;
    boolean haveBundles = false;
    EdgeBundles bundles = EdgeBundles.of(env);
    if (bundles != null && bundles.isEnabled()) {
      haveBundles = true;
    }
    topAnchors = new HashMap();
    bottomAnchors = new HashMap();
    int initEdges = 255;
    // An edge can sit in both an upper and a lower chain, so visited keeps routed free of
    // duplicates.
    List routed = new ArrayList(initEdges);
    Set visited = new HashSet();
    horizontalChains = new LinkedChain();
    verticalChains = new LinkedChain();
    // openChains holds, per source key, the latest upper chain that still has pending edges.
    // lowerChains holds, per target key, the latest lower chain, used for prev links.
    Map openChains = new HashMap(), lowerChains = new HashMap();
    Map chainByKey = new HashMap();
    List chainList = new ArrayList(initEdges);
    List sourceLabels = new ArrayList(), targetLabels = new ArrayList();
    List middleLabels = new ArrayList();
    int r = 0;
    // layers.size() is read on every pass because createLayer adds layers. Each layer created at r
    // first increments r, so the final r++ leaves r on the position of nextLayer. With both steps
    // adding a layer, r goes from 0 to 3 in one pass and skips the two connector layers.
    while (r < layers.size() - 1) {
      Layer thisLayer = layers.getLayer(r), nextLayer = layers.getLayer(r + 1);
      // Step #1: group the edges leaving this layer downward by their
      // source key
      chainByKey.clear();
      chainList.clear();
      for (ChainNode here = thisLayer.getNodes().firstCell(); here != null;
           here = here.next()) {
        Edge edgeW = ((Node2)here.value()).firstOutEdge();
        while (edgeW != null) {
          // Only edges that lead to a later layer and are not bundled are grouped.
          if (linkAt.getNodeData(edgeW.target()).layer() > thisLayer.index()
               && !(haveBundles && bundles.isBundled(edgeW))) {
            Object key = linkAt.getEdgeData(edgeW).getSourceId();
            if (key != null) {
              RouteChain newChain = (RouteChain)chainByKey.get(key);
              if (newChain == null) {
                newChain = new RouteChain(key);
                chainByKey.put(key, newChain);
                chainList.add(newChain);
              } // if
              newChain.ports.add(edgeW);
            } // if (key)
          } // if
          edgeW = edgeW.nextOutEdge();if(stop)break;
        } //while <-- outgoing edges
      } //for <-- all nodes in this layer
      // A connector layer is added only when some edge here has a key.
      if (chainByKey.size() > 0) {
        r++;
        Layer newLayer = layers.createLayer((byte)2, r);
        for (int ci = chainList.size() - 1; ci >= 0; ci--) {
          RouteChain rchain = (RouteChain)chainList.get(ci);
          boolean allSingle = allSingleton(rchain, paths);
          horizontalChains.add(rchain);
          Node2 hyperNode = checker.createNode(newLayer, rchain.key);
          rchain.port = hyperNode;
          topAnchors.put(hyperNode, rchain);
          RouteChain prevChain = (RouteChain)openChains.get(rchain.key);
          if (prevChain != null) {
            // link the earlier chain with the same key to this one and
            // take over the edges it still leaves open
            Edge firstOpen = prevChain.openEdges.isEmpty()?
                null : (Edge)prevChain.openEdges.iterator().next();
            Edge link = checker.createLink(prevChain.port, hyperNode, firstOpen);
            EdgeIterator ptr = prevChain.port.outEdges();
            while (ptr.hasNext()) {
              // The link takes the largest position of the edges leaving the earlier connector.
              raisePosition(link, ptr.edge(), linkAt, checker);
              ptr.advance();if(stop)break;
            } // while
            if (allSingle) {
              paths.set(link, Config.PathEntry.SINGLE);
            } // if
            rchain.topEnd = link;
            prevChain.bottomEnd = link;
            rchain.prev = prevChain;
            prevChain.next = rchain;
            for (Edge pending : (List<Edge>)prevChain.openEdges) {
              if (rchain.visited.add(pending)) {
                rchain.openEdges.add(pending);
              } // if
              if (stop) break;
            } // for
            // The lists of prevChain are dropped. Because rchain now holds the taken-over edges,
            // the openChains entry for this key is overwritten below, so no later lookup returns
            // prevChain.
            prevChain.openEdges.clear();
            prevChain.openEdges = null;
            prevChain.visited.clear();
            prevChain.visited = null;
          } // if (prevChain)
          Rank minSource = null, maxSource = null, minTarget = null, maxTarget = null;
          Edge lastEdge = null;
          sourceLabels.clear();
          for (ChainNode here = rchain.ports.firstCell(); here != null;
               here = here.next()) {
            Edge edgeW = (Edge)here.value();
            boolean reversed = linkAt.getEdgeData(edgeW).isReversed();
            middleLabels.clear();
            Node2 source = edgeW.source();
            // Ports were collected node by node from each node's out-edges, so edges from one
            // source lie next to each other. Comparing with the last source is therefore enough to
            // give each source node a single edge into the connector.
            if (lastEdge == null || source != lastEdge.source()) {
              // one edge from each source node to the connector node
              if (sourceLabels.size() > 0 && lastEdge != null) {
                newLabels.set(lastEdge, sourceLabels.toArray(new Label[sourceLabels.size()]));
                sourceLabels.clear();
              } // if
              lastEdge = checker.createEdge(source, hyperNode, edgeW, true, false);
              raisePosition(lastEdge, edgeW, linkAt, checker);
              if (allSingle) {
                paths.set(lastEdge, Config.PathEntry.SINGLE);
              } // if
              if (useModel) {
                NodeInfo info = linkAt.getNodeData(source);
                if (info != null) {
                  Rank rank = info.getRank();
                  if (rank != null) {
                    int index = rank.index();
                    if (minSource == null || minSource.index() > index) {
                      minSource = rank;
                    }
                    if (maxSource == null || maxSource.index() < index) {
                      maxSource = rank;
                    }
                  } // if
                } // if
              } // if (useModel)
            }
            else {
              // A shared source edge keeps the largest position of the edges it stands for.
              raisePosition(lastEdge, edgeW, linkAt, checker);
            } // if,else (new source)
            if (newLabels != null) {
              Label[] labels = (Label[])labelAt.get(edgeW);
              if (labels != null && labels.length > 0) {
                for (int i = labels.length - 1; i >= 0; i--) {
                  LabelModel model = labels[i].getModel();
                  // For a reversed edge, the labels at its target end belong beside its upper end.
                  if (!reversed && (model.atSource() || model.nearSource())
                      || reversed && (model.atTarget() || model.nearTarget())) {
                    sourceLabels.add(labels[i]);
                  }
                  else {
                    middleLabels.add(labels[i]);
                  } // if,else (reversed)
                  if (stop) break;
                } // for (labels)
              } // if
            } // if (newLabels)
            if (linkAt.getEdgeData(edgeW).getTargetId() == null) {
              // no chain below takes this edge: connect it to its target
              Edge newEdge = checker.createEdge(hyperNode, edgeW.target(), edgeW, false, true);
              raisePosition(newEdge, edgeW, linkAt, checker);
              // segments records the segment below this connector for the original edge, and
              // findUpperAnchor follows it.
              rchain.segments.put(edgeW, newEdge);
              if (paths != null) {
                paths.set(newEdge, (Config.PathEntry)paths.get(edgeW));
              } // if
              // Middle labels are placed here only for edges that end at this connector. For edges
              // with a target key they are placed in step 2.
              if (middleLabels.size() > 0) {
                newLabels.set(newEdge, middleLabels.toArray(new Label[middleLabels.size()]));
              } // if
            }
            else if (rchain.visited.add(edgeW)) {
              rchain.openEdges.add(edgeW);
            } // if,else (target key)
            if (useModel) {
              NodeInfo info = linkAt.getNodeData(edgeW.target());
              if (info != null) {
                Rank rank = info.getRank();
                if (rank != null) {
                  int index = rank.index();
                  if (minTarget == null || minTarget.index() > index) {
                    minTarget = rank;
                  }
                  if (maxTarget == null || maxTarget.index() < index) {
                    maxTarget = rank;
                  }
                } // if
              } // if
            } // if (useModel)
            if (visited.add(edgeW)) {
              routed.add(edgeW);
            } // if
            if (stop) break;
          } // for (ports)
          if (sourceLabels.size() > 0 && lastEdge != null) {
            newLabels.set(lastEdge, sourceLabels.toArray(new Label[sourceLabels.size()]));
            sourceLabels.clear();
          } // if
          if (!rchain.openEdges.isEmpty()) {
            openChains.put(rchain.key, rchain);
          } // if
          if (useModel) {
            // middle of the target ranks, kept within the source ranks
            int rankIndex;
            if (minTarget != null) {
              // Middle of the target ranks, kept within the source ranks. Targets 2 to 8 give 5,
              // and with sources 6 to 7 the result becomes 6. With no target ranks the lowest
              // source rank is used, and with no ranks at all (-1) the connector gets none.
              rankIndex = (minTarget.index() + maxTarget.index()) / 2;
              if (minSource != null) {
                if (rankIndex < minSource.index()) {
                  rankIndex = minSource.index();
                }
                else if (rankIndex > maxSource.index()) {
                  rankIndex = maxSource.index();
                } // if
              } // if
            }
            else if (minSource != null) {
              rankIndex = minSource.index();
            }
            else {
              rankIndex = -1;
            } // if,else
            if (rankIndex > -1) {
              Rank rank = laneTable.tableAt(rankIndex);
              if (rank != null) {
                linkAt.getNodeData(hyperNode).setRank(rank);
              } // if
            } // if
          } // if (useModel)
        } // for (chains)
      } // if
      // Step #2: group the edges entering the next layer from above by
      // their target key
      chainByKey.clear();
      chainList.clear();
      for (ChainNode here = nextLayer.getNodes().firstCell(); here != null;
           here = here.next()) {
        Edge edgeW = ((Node2)here.value()).firstInEdge();
        while (edgeW != null) {
          if (linkAt.getNodeData(edgeW.source()).layer() < nextLayer.index()
               && !(haveBundles && bundles.isBundled(edgeW))) {
            Object key = linkAt.getEdgeData(edgeW).getTargetId();
            if (key != null) {
              RouteChain newChain = (RouteChain)chainByKey.get(key);
              if (newChain == null) {
                newChain = new RouteChain(key);
                chainByKey.put(key, newChain);
                chainList.add(newChain);
              } // if
              newChain.ports.add(edgeW);
            } // if (key)
          } // if
          edgeW = edgeW.nextInEdge();if(stop)break;
        } //while <-- incoming edges
      } //for <-- all nodes in next layer
      if (chainByKey.size() > 0) {
        r++;
        Layer newLayer = layers.createLayer((byte)3, r);
        for (int ci = chainList.size() - 1; ci >= 0; ci--) {
          RouteChain rchain = (RouteChain)chainList.get(ci);
          boolean allSingle = allSingleton(rchain, paths);
          verticalChains.add(rchain);
          Node2 hyperNode = checker.createNode(newLayer, rchain.key);
          rchain.port = hyperNode;
          bottomAnchors.put(hyperNode, rchain);
          // Lower chains are only joined through prev here. The link edge between them is created
          // in the walk below, and only when an edge needs it.
          RouteChain prevChain = (RouteChain)lowerChains.get(rchain.key);
          if (prevChain != null) {
            prevChain.next = rchain;
            rchain.prev = prevChain;
          } // if
          lowerChains.put(rchain.key, rchain);
          Rank minSource = null, maxSource = null, minTarget = null, maxTarget = null;
          Edge lastEdge = null;
          targetLabels.clear();
          for (ChainNode here = rchain.ports.firstCell(); here != null;
               here = here.next()) {
            middleLabels.clear();
            sourceLabels.clear();
            Edge edgeW = (Edge)here.value();
            boolean reversed = linkAt.getEdgeData(edgeW).isReversed();
            Node2 target = edgeW.target();
            // Edges into one target lie next to each other, so each target node gets a single edge
            // from the connector. Further edges only raise its position.
            if (lastEdge == null || target != lastEdge.target()) {
              // one edge from the connector node to each target node
              if (targetLabels.size() > 0 && lastEdge != null) {
                newLabels.set(lastEdge, targetLabels.toArray(new Label[targetLabels.size()]));
                targetLabels.clear();
              } // if
              lastEdge = checker.createEdge(hyperNode, target, edgeW, false, true);
              raisePosition(lastEdge, edgeW, linkAt, checker);
              if (allSingle) {
                paths.set(lastEdge, Config.PathEntry.SINGLE);
              } // if
              if (useModel) {
                NodeInfo info = linkAt.getNodeData(target);
                if (info != null) {
                  Rank rank = info.getRank();
                  if (rank != null) {
                    int index = rank.index();
                    if (minTarget == null || minTarget.index() > index) {
                      minTarget = rank;
                    }
                    if (maxTarget == null || maxTarget.index() < index) {
                      maxTarget = rank;
                    }
                  } // if
                } // if
              } // if (useModel)
            }
            else {
              raisePosition(lastEdge, edgeW, linkAt, checker);
            } // if,else (new target)
            if (newLabels != null) {
              Label[] labels = (Label[])labelAt.get(edgeW);
              if (labels != null && labels.length > 0) {
                for (int i = labels.length - 1; i >= 0; i--) {
                  LabelModel model = labels[i].getModel();
                  if (!reversed && (model.atTarget() || model.nearTarget())
                      || reversed && (model.atSource() || model.nearSource())) {
                    targetLabels.add(labels[i]);
                  }
                  else if (!reversed && (model.atSource() || model.nearSource())
                      || reversed && (model.atTarget() || model.nearTarget())) {
                    sourceLabels.add(labels[i]);
                  }
                  else {
                    middleLabels.add(labels[i]);
                  } // if,else (reversed)
                  if (stop) break;
                } // for (labels)
              } // if
            } // if (newLabels)
            // Without a source key, source-end and middle labels go onto the edge from the source.
            // Otherwise the source-end labels were placed in step 1, and only middle labels go
            // onto the link.
            Object sourceKey = linkAt.getEdgeData(edgeW).getSourceId();
            RouteChain unit = rchain;
            if (sourceKey == null) {
              // no chain above holds this edge: connect its source directly
              Edge newEdge = checker.createEdge(edgeW.source(), unit.port, edgeW, true, false);
              // The new edge takes the largest position among the edges leaving the connector.
              EdgeIterator ptr = unit.port.outEdges();
              while (ptr.hasNext()) {
                raisePosition(newEdge, ptr.edge(), linkAt, checker);
                ptr.advance();if(stop)break;
              } // while
              if (paths != null) {
                paths.set(newEdge, (Config.PathEntry)paths.get(edgeW));
              } // if
              unit.segments.put(edgeW, newEdge);
              if (middleLabels.size() > 0) {
                if (sourceLabels.size() > 0) {
                  sourceLabels.addAll(middleLabels);
                  newLabels.set(newEdge, sourceLabels.toArray(new Label[sourceLabels.size()]));
                }
                else {
                  newLabels.set(newEdge, middleLabels.toArray(new Label[middleLabels.size()]));
                } // if,else
              }
              else if (sourceLabels.size() > 0) {
                newLabels.set(newEdge, sourceLabels.toArray(new Label[sourceLabels.size()]));
              } // if,else
            }
            else {
              // Step 1 of this or an earlier pass put this edge, which has both keys, into the
              // pending edges of the chain for its source key, and left that chain in openChains.
              // So upper is found here.
              RouteChain upper = (RouteChain)openChains.get(sourceKey);
              int upperIndex = linkAt.getNodeData(upper.port).layer();
              // walk up the earlier chains with this key, linking each to
              // its predecessor, while the predecessor lies below the
              // connector node of the upper chain
              while (unit.prev != null) {
                if (linkAt.getNodeData(unit.prev.port).layer() <= upperIndex) {
                  break;
                }
                if (unit.topEnd == null) {
                  unit.topEnd = unit.prev.bottomEnd =
                      checker.createLink(unit.prev.port, unit.port, edgeW);
                  EdgeIterator ptr = unit.port.inEdges();
                  while (ptr.hasNext()) {
                    raisePosition(unit.topEnd, ptr.edge(), linkAt, checker);
                    ptr.advance();if(stop)break;
                  } // while
                  if (allSingle) {
                    paths.set(unit.topEnd, Config.PathEntry.SINGLE);
                  } // if
                } // if
                unit = unit.prev;
                if (stop) break;
              } // while
              // Edges that share both keys share one link between the same two connectors. Its
              // labels are merged rather than replaced.
              Edge link = upper.port.edgeTo(unit.port);
              if (link == null) {
                link = checker.createLink(upper.port, unit.port, edgeW);
                EdgeIterator ptr = upper.port.outEdges();
                while (ptr.hasNext()) {
                  raisePosition(link, ptr.edge(), linkAt, checker);
                  ptr.advance();if(stop)break;
                } // while
                if (allSingle) {
                  paths.set(link, Config.PathEntry.SINGLE);
                } // if
                if (middleLabels.size() > 0) {
                  newLabels.set(link, middleLabels.toArray(new Label[middleLabels.size()]));
                } // if
              }
              else if (middleLabels.size() > 0) {
                // add the labels already on the shared link
                Label[] labels = (Label[])newLabels.get(link);
                if (labels != null) {
                  for (int i = labels.length - 1; i >= 0; i--) {
                    middleLabels.add(labels[i]);
                    if (stop) break;
                  } // for
                } // if
                newLabels.set(link, middleLabels.toArray(new Label[middleLabels.size()]));
              } // if,else (link)
              upper.segments.put(edgeW, link);
              unit.segments.put(edgeW, link);
              // The edge is no longer pending. An emptied chain leaves openChains, so a later
              // chain with this key starts without a link to it.
              upper.openEdges.remove(edgeW);
              upper.visited.remove(edgeW);
              if (upper.openEdges.isEmpty()) {
                openChains.remove(sourceKey);
              } // if
            } // if,else (source key)
            if (useModel) {
              NodeInfo info = linkAt.getNodeData(edgeW.source());
              if (info != null) {
                Rank rank = info.getRank();
                if (rank != null) {
                  int index = rank.index();
                  if (minSource == null || minSource.index() > index) {
                    minSource = rank;
                  }
                  if (maxSource == null || maxSource.index() < index) {
                    maxSource = rank;
                  }
                } // if
              } // if
            } // if (useModel)
            if (visited.add(edgeW)) {
              routed.add(edgeW);
            } // if
            if (stop) break;
          } // for (ports)
          if (targetLabels.size() > 0 && lastEdge != null) {
            newLabels.set(lastEdge, targetLabels.toArray(new Label[targetLabels.size()]));
            targetLabels.clear();
          } // if
          if (useModel) {
            // middle of the source ranks, kept within the target ranks
            int rankIndex;
            if (minSource != null) {
              // Mirror of step 1. Sources 1 to 9 give 5, which is then kept within the target
              // ranks, and the lowest target rank is used when no source has a rank.
              rankIndex = (minSource.index() + maxSource.index()) / 2;
              if (minTarget != null) {
                if (rankIndex < minTarget.index()) {
                  rankIndex = minTarget.index();
                }
                else if (rankIndex > maxTarget.index()) {
                  rankIndex = maxTarget.index();
                } // if
              } // if
            }
            else if (minTarget != null) {
              rankIndex = minTarget.index();
            }
            else {
              rankIndex = -1;
            } // if,else
            if (rankIndex > -1) {
              Rank rank = laneTable.tableAt(rankIndex);
              if (rank != null) {
                linkAt.getNodeData(hyperNode).setRank(rank);
              } // if
            } // if
          } // if (useModel)
        } // for (chains)
      } // if
      r++;
    } // while (layers)
    // The original edges are hidden only once all layers are done. finishRoutes unhides them to
    // receive their paths.
    for (int i = routed.size() - 1; i >= 0; i--) {
      env.hideEdge((Edge)routed.get(i));
      if (stop) break;
    } // for
  }

  /**
   * Raises the position of the first edge to that of the second edge
   * if the second one is higher.
   */
  private static void raisePosition (Edge srcEdge, Edge destEdge,
                                     Link linkAt,
                                     ObstacleChecker checker) {
    // Position only ever grows, so calls for several edges leave srcEdge with the largest position
    // among them.
    double srcPos = linkAt.getEdgeData(destEdge).position();
    if (srcPos > linkAt.getEdgeData(srcEdge).position()) {
      checker.setPosition(srcEdge, srcPos);
    } // if
  }

  /**
   * Tests if the port info of an edge names a node of type 1 or 2.
   */
  private static boolean hasBoundaryType (Link linkAt, Edge
                                          edgeW) {
    boolean result = false;
    if (linkAt != null && linkAt.getEdgeData(edgeW) != null && linkAt.getEdgeData(edgeW).
         getDescriptor() != null) {
      byte nodeType =
    		  linkAt.getEdgeData(edgeW).getDescriptor().getNodeType().typeCode();
      result = nodeType == 1 || nodeType ==2;
    }
    return result;
  }

  /**
   * Writes the paths running through the connector nodes back to the
   * original edges and then removes the connector nodes from the graph.
   */
  void finishRoutes (Environment env, LayeredGraph layers,
                     Link linkAt) {
    boolean stop = Config.STOP;
    int initSize = 50;
    List edgeList = new ArrayList(initSize); //points in order
    // upper chains: path from the source down through the connector nodes
    for (ChainNode element = horizontalChains.firstCell(); element != null;
         element = element.next()) {
      RouteChain hyper = (RouteChain)element.value();
      for (ChainNode here = hyper.ports.firstCell(); here != null;
           here = here.next()) {
        Edge edgeW = (Edge)here.value();
        EdgePath lineInfo;
        // An edge in both an upper and a lower chain is unhidden and cleared by the first loop.
        // The second loop finds it present, keeps those points and appends its lower part.
        if (!env.contains(edgeW)) {
          env.unhideEdge(edgeW);
          lineInfo = env.getLayout(edgeW);
          lineInfo.clearPoints();
        }
        else {
          lineInfo = env.getLayout(edgeW);
        } // if,else (hidden)
        Edge edgeU = hyper.port.edgeFrom(edgeW.source());
        edgeList.clear();
        while (edgeU != null) {
          EdgePath partInfo = env.getLayout(edgeU);
          // A segment that starts at the edge's own source supplies the source point. Otherwise
          // its start is a connector and becomes a bend.
          if (edgeU.source() == edgeW.source()) {
            lineInfo.setSourcePoint(partInfo.getSourcePoint());
          }
          else {
            edgeList.add(env.getSourcePoint(edgeU));
          } // if,else
          for (int count = 0; count < partInfo.pointCount(); count++) {
            edgeList.add(partInfo.getPoint(count));
          } // for
          if (edgeU.target() == edgeW.target()) {
            lineInfo.setTargetPoint(partInfo.getTargetPoint());
          }
          else {
            edgeList.add(env.getTargetPoint(edgeU));
          } // if,else
          edgeU = findUpperAnchor(edgeU.target(), edgeW);
          if (stop) break;
        } // while
        Point2 basePos = env.getSourcePoint(edgeW);
        for (int count = 0; count < edgeList.size(); count++) {
          Point2 nextPos = (Point2)edgeList.get(count);
          if (!basePos.equals(nextPos)) {
            lineInfo.addPoint(nextPos.x, nextPos.y);
          } // if
          basePos = nextPos;
          if (stop) break;
        } // for
        if (stop) break;
      } // for (ports)
    } // for (chains)
    // lower chains: path from the connector nodes down to the target,
    // appended to the points already set
    for (ChainNode element = verticalChains.firstCell(); element != null;
         element = element.next()) {
      RouteChain hyper = (RouteChain)element.value();
      for (ChainNode here = hyper.ports.firstCell(); here != null;
           here = here.next()) {
        Edge edgeW = (Edge)here.value();
        EdgePath lineInfo;
        if (!env.contains(edgeW)) {
          env.unhideEdge(edgeW);
          lineInfo = env.getLayout(edgeW);
          lineInfo.clearPoints();
        }
        else {
          lineInfo = env.getLayout(edgeW);
        } // if,else (hidden)
        Edge edgeU = hyper.port.edgeTo(edgeW.target());
        edgeList.clear();
        while (edgeU != null) {
          EdgePath partInfo = env.getLayout(edgeU);
          if (edgeU.target() == edgeW.target()) {
            lineInfo.setTargetPoint(partInfo.getTargetPoint());
          }
          else {
            edgeList.add(env.getTargetPoint(edgeU));
          } // if,else
          // Lower paths are collected from the target upward, so points are read in reverse here
          // and the list is replayed backwards below.
          for (int count = partInfo.pointCount() - 1; count >= 0; count--) {
            edgeList.add(partInfo.getPoint(count));
          } // for
          if (edgeU.source() == edgeW.source()) {
            lineInfo.setSourcePoint(partInfo.getSourcePoint());
          }
          else {
            edgeList.add(env.getSourcePoint(edgeU));
          } // if,else
          edgeU = findLowerAnchor(edgeU.source(), edgeW);
          if (stop) break;
        } // while
        // Starting from the last bend already written keeps the join point from being added twice.
        Point2 basePos = lineInfo.pointCount() > 0?
            lineInfo.getPoint(lineInfo.pointCount() - 1) : env.getSourcePoint(edgeW);
        for (int count = edgeList.size() - 1; count >= 0; count--) {
          Point2 nextPos = (Point2)edgeList.get(count);
          if (!basePos.equals(nextPos)) {
            lineInfo.addPoint(nextPos.x, nextPos.y);
          } // if
          basePos = nextPos;
          if (stop) break;
        } // for
        if (stop) break;
      } // for (ports)
    } // for (chains)
    // Connectors are removed only after both loops, because the paths read above run through their
    // edges.
    for (ChainNode element = horizontalChains.firstCell(); element != null;
         element = element.next()) {
      Node2 port = ((RouteChain)element.value()).port;
      if (env.containsNode(port)) {
        env.removeNode(port);
      } // if
    } // for
    for (ChainNode element = verticalChains.firstCell(); element != null;
         element = element.next()) {
      Node2 port = ((RouteChain)element.value()).port;
      if (env.containsNode(port)) {
        env.removeNode(port);
      } // if
      if (stop) break;
    } // for
  }

  /**
   * Tests if two points line up vertically and the first one lies below
   * the second (larger y).
   */
  private static boolean isUpward (Point2 p, Point2 q) {
    return isVertical(p, q) && p.y >
        q.y;
  }

  /** Test if two points line up vertically and the second one has the larger y. */
  private static boolean isDownward (Point2 p, Point2 q) {
    return isVertical(p, q) && p.y <
        q.y;
  }

  /**
   * Tests if two points "line up" in the vertical dimension:  the difference
   * between their x-coordinates is less than the difference between their
   * y-coordinates and less than "SLOPE_TOLERANCE".
   * @param  which        One of two (edge path) points
   * @param  fiducial     other of two (edge path) points
   * @return  whether the points line up vertically
   */
  private static boolean isVertical (Point2 which, Point2
                                     fiducial) {
    // For example, (0,0) and (0.5,10) line up vertically, while (0,0) and (0.6,10) do not. Two
    // equal points are neither vertical nor horizontal, since both tests compare strictly.
    double m = Math.abs(which.getX() - fiducial.getX());
    return m < Math.abs(which.getY() - fiducial.getY()) &&
        m < SLOPE_TOLERANCE;
  }

  /**
   * Tests if two points "line up" in the horizontal dimension:  the difference
   * between their y-coordinates is less than the difference between their
   * x-coordinates and less than "SLOPE_TOLERANCE".
   * @param  which        One of two (edgepath) points
   * @param  fiducial     other of two (edgepath) points
   * @return  whether the points line up horizontally
   */
  private static boolean isHorizontal (Point2 which, Point2
                                       fiducial) {
    double l = Math.abs(which.getX() - fiducial.getX()); //difference in x
    double h = Math.abs(which.getY() - fiducial.getY()); //difference in y
    return l > h && h < SLOPE_TOLERANCE;
  }

  /**
   * Walk every edge of the graph and straighten the bends of those
   * edges that have a source or target key, do not start and end on
   * the same layer and are not loops.
   */
  void smoothEdges (Environment env, Link linkAt,
                    NodeOffsets sizeAt) {
    boolean stop = Config.STOP;
    Edge edgeW;
    EdgeIterator edgePtr = env.edges();
    EdgeInfo edgeInfo;
    while (edgePtr.hasNext()) {
      edgeW = edgePtr.edge();
      edgeInfo = linkAt.getEdgeData(edgeW);
      if (!edgeW.isSelfLoop() && !sameLevel(edgeW, linkAt) &&
          (edgeInfo.getSourceId() != null || edgeInfo.getTargetId() != null)
          && hasBoundaryType(linkAt, edgeW)) {
        smoothBends(edgeW, env, linkAt, sizeAt);
      } // if
      edgePtr.advance();if(stop)break;
    } // while
  }

  /**
   * Tests if the two nodes at the ends of an edge lie on the same layer.
   */
  private static boolean sameLevel (Edge edgeW, Link
                                    linkAt) {
    return linkAt.getNodeData(edgeW.source()).layer()
        == linkAt.getNodeData(edgeW.target()).layer();
  }

  /**
   * Convenience method to add an existing point to an edge path under
   * construction;  points are added to the tail of the edge path sequence,
   * and only if they differ from the current last point.
   * <P>
   * @param  route     sequence in construction
   * @param  element   new point to add to it
   */
  private static void addPoint (LinkedChain route, Point2 element) {
    if (route.isEmpty() || (
    	 	!route.last().equals(element))) {
      route.add(element);
    } // if
  }

  /**
   * Convenience method to insert a new point into an edge path under
   * construction;  points are added to the tail of the edge path sequence,
   * and only if they do not match the last point.
   * <P>
   * @param  route     sequence in construction
   * @param  xpos      new point x-coordinate
   * @param  ypos      new point y-coordinate
   */
  private static void addPoint (LinkedChain route, double xpos,
                                double ypos) {
    Point2 element = (Point2)route.last();
    if (element == null || element.x != xpos || element.y != ypos) {
      route.add(new Point2(xpos, ypos));
    } // if
  }

  /**
   * Replace the path of an edge by one whose nearly horizontal and nearly
   * vertical runs are joined by right-angle bends, offset by a distance
   * derived from the line width of the edge.  Paths with fewer than four
   * points are left as they are.
   */
  private static void smoothBends (Edge edgeW, Environment env,
                                   Link linkAt, NodeOffsets sizeAt) {
    boolean stop = Config.STOP;
    Point2[] route = env.getPath(edgeW).toPoints();
    if (route.length < 4) {
      return;
    } // if
    // bW is the line width divided by the square root of 2 before scaling, so a width of 2 gives
    // about 1.41.
    double bW = sizeAt.scale(Config.lineWidth
    (linkAt.getEdgeData(edgeW)) / SQRT_2);
    LinkedChain newRoute  = new LinkedChain();
    Point2 currentPt = route[0], heldPt = null;
    boolean holding = false;
    // Each pass looks at currentPt, the next point (or the held one) and the two after it, so a
    // path of four points is handled in a single pass.
    for (int i = 1; i + 2 < route.length; i++) {
      // a point held back by a horizontal run is used again
      Point2 nextCollinear = holding? heldPt : route[i];
      Point2 nextPt = route[i+1];
      Point2 afterPt = route[i+2];
      holding = false;
      boolean hasSkip = false;
      // Only a straight downward run advances currentPt. In the other vertical pairs,
      // nextCollinear is left out of the new path.
      if (isVertical(currentPt, nextCollinear) &&
           isVertical(nextCollinear, nextPt)) {
        // vertical - vertical
        if (isDownward(currentPt, nextCollinear) &&
             isDownward(nextCollinear, nextPt)) {
          addPoint(newRoute, currentPt);
          currentPt = nextCollinear;
        }
        else if (isDownward(currentPt, nextCollinear) &&
                  isUpward(nextCollinear, nextPt)) {
          addPoint(newRoute, currentPt);
        } // if
        hasSkip = true;
      }
      else if (isHorizontal(nextCollinear, nextPt) &&
                isHorizontal(nextPt, afterPt)) {
        // horizontal - horizontal: hold this point for the next step
        heldPt = nextCollinear;
        // currentPt stays, and next pass pairs the held point with the following points, so the
        // points inside a horizontal run are not added.
        holding = true;
        hasSkip = true;
      }
      else if (isVertical(currentPt, nextCollinear) &&
                isHorizontal(nextCollinear, nextPt)) {
        // vertical - horizontal
        if (isDownward(currentPt, nextCollinear)) {
          Point2 pt4 = (i + 3 < route.length? route[i+3] : null);
          if (isUpward(nextPt, afterPt) &&
              pt4 != null && isDownward(afterPt, pt4)) {
            // skip a short upward piece between two downward runs
            afterPt = pt4;
            // The short upward piece is passed over by moving i past it.
            i++;
          } // if
          // minVEnd is the shorter of the two vertical legs and hEnd is the horizontal width.
          // Together they decide which bends fit.
          double minVEnd = Math.min(Math.abs(currentPt.y -
                                             nextCollinear.y),
                                    Math.abs(nextPt.y - afterPt.y));
          double hEnd = Math.abs(nextCollinear.x -
                                 nextPt.x);
          if (isDownward(nextPt, afterPt)) {
            // With bW 2, full corners need hEnd of at least 5 and minVEnd of at least 3. The
            // second case puts bends at hEnd / 2, so hEnd 4 with minVEnd 2.5 gives bends 2 above
            // and 2 below. The third case uses min(hEnd / 2 - 1, minVEnd - 1), so hEnd 6 with
            // minVEnd 2.5 gives 1.5, applied as 0.75.
            if (hEnd >= 2 * bW + UNIT
                 && minVEnd >= bW + UNIT) {
              // enough room for full corners of size bW
              addPoint(newRoute, currentPt);
              currentPt = addCorner(newRoute, nextCollinear,
                                    nextPt, bW);
              hasSkip = true;
              // i++ steps past nextPt, which the new bends replace.
              i++;
            }
            else if (hEnd / 2 <= minVEnd) {
              // enough vertical room for two bends at half the
              // horizontal distance
              addPoint(newRoute, currentPt);
              addPoint(newRoute, nextCollinear.x, nextCollinear.y
                              - hEnd / 2);
              currentPt = new Point2(nextPt.x, nextPt.y + hEnd
                                                        / 2);
              hasSkip = true;
              i++;
            }
            else if (minVEnd > 2 && hEnd > 2) {
              // smaller corners that still fit
              double corner = Math.min(hEnd / 2 - 1, minVEnd -
                                       UNIT);
              addPoint(newRoute, currentPt);
              currentPt = addCorner(newRoute, nextCollinear,
                                    nextPt, corner / 2);
              hasSkip = true;
              i++;
            } // if (fit)
          } // if (downward tail)
        } // if (downward)
        // Fallback when no Z shape fit: one bend on each side of the corner point. It needs 2 * bW
        // vertically and 3 * bW horizontally.
        if (!hasSkip
             && Math.abs(currentPt.y - nextCollinear.y) >= 2 * bW
             && Math.abs(nextCollinear.x - nextPt.x) >= 3 * bW) {
          // single bend around the corner point
          addPoint(newRoute, currentPt);
          if (currentPt.y < nextCollinear.y) {
            addPoint(newRoute, nextCollinear.x,
                            nextCollinear.y - bW);
          }
          else {
            addPoint(newRoute, nextCollinear.x,
                            nextCollinear.y + bW);
          }
          currentPt = (nextCollinear.x < nextPt.x)
                         ? new Point2(nextCollinear.x +
                             bW, nextCollinear.y)
                         : new Point2(nextCollinear.x -
                             bW, nextCollinear.y);
          addPoint(newRoute, currentPt);
          hasSkip = true;
        } // if (fit)
      }
      else if (isHorizontal(currentPt, nextCollinear)
           && isVertical(nextCollinear, nextPt)
           && Math.abs(currentPt.x - nextCollinear.x) > 2
           * bW
           && Math.abs(nextCollinear.y - nextPt.y) > 3 *
               bW) {
        // horizontal - vertical: single bend around the corner point
        addPoint(newRoute, currentPt);
        if (currentPt.x < nextCollinear.x) {
          addPoint(newRoute, nextCollinear.x - bW,
                          nextCollinear.y);
        }
        else {
          addPoint(newRoute, nextCollinear.x + bW,
                          nextCollinear.y);
        }
        currentPt = (nextCollinear.y < nextPt.y) ?
                     new Point2(nextCollinear.x,
                         nextCollinear.y + bW) :
                     new Point2(nextCollinear.x,
                         nextCollinear.y - bW);
        addPoint(newRoute, currentPt);
        hasSkip = true;
      } // if (patterns)
      if (!hasSkip) {
        addPoint(newRoute, currentPt);
        currentPt = nextCollinear;
      } // if
      // i may have grown inside this pass, so route[i+2] can lie past the end, while route[i+1]
      // always exists.
      if (i + 3 >= route.length) {
        // final points are taken over unchanged
        addPoint(newRoute, currentPt);
        addPoint(newRoute, route[i+1]);
        if (i + 2 < route.length) {
          addPoint(newRoute, route[i+2]);
        } // if
      } // if
      if (stop) break;
    } // for
    env.setPath(edgeW, newRoute);
  }

  /**
   * Add the bends leading from one point to another one with a
   * different x-coordinate, offset by a given distance.
   * <P>
   * @param  result   edgepath sequence being built
   * @param  which    point where the bends start
   * @param  fiducial point where the bends end
   * @param  bW       offset of the bends
   * @return  last point added
   */
  private static Point2 addCorner (LinkedChain result, Point2 which,
                                   Point2 fiducial, double bW) {
    // For example, which (10,20), fiducial (30,20) and bW 2 give (10,18), (12,20), (28,20) and
    // (30,22), with the last one returned.
    addPoint(result, which.x, which.y - bW);
    if (which.x < fiducial.x) {
      addPoint(result, which.x + bW, which.y);
      addPoint(result, fiducial.x - bW, fiducial.y);
      if (Config.STOP) {
        addPoint(result, which.x - bW, which.y);
        addPoint(result, fiducial.x + bW, fiducial.y);
      } //if
    }
    else {
      addPoint(result, which.x - bW, which.y);
      addPoint(result, fiducial.x + bW, fiducial.y);
    } //if.else (which left of fiducial)
    Point2 finalCorner = new Point2(fiducial.x, fiducial.y + bW);
    addPoint(result, finalCorner);
    return finalCorner;
  }

  /**
   * Locates the next edge below an upper connector node on the path of
   * an edge.
   * <P>
   * @param  dest      connector node reached so far
   * @param  edge      original edge
   * @return  located edge (or null if there is none)
   */
  private Edge findUpperAnchor (Node2 dest, Edge edge) {
    // The walk ends at the edge's own target.
    if (dest == edge.target()) {
      return null;
    }
    RouteChain hyper = (RouteChain)topAnchors.get(dest);
    if (hyper == null) {
      return null;
    } // if
    // Edges passed on to a later chain with the same key have no entry here, so they continue
    // along bottomEnd, the link to that chain.
    Edge segment = (Edge)hyper.segments.get(edge);
    if (segment == null) {
      segment = hyper.bottomEnd;
    } // if
    return segment; // could be null at this point
  }

  /**
   * Locates the next edge above a lower connector node on the path of
   * an edge; stops at an upper connector node.
   * <P>
   * @param  reference connector node reached so far
   * @param  edge      original edge
   * @return  located edge (or null if there is none)
   */
  private Edge findLowerAnchor (Node2 reference, Edge edge) {
    if (reference == edge.source()) {
      return null;
    }
    RouteChain hyper = (RouteChain)bottomAnchors.get(reference);
    if (hyper == null) {
      return null;
    } // if
    Edge anchor = (Edge)hyper.segments.get(edge);
    if (anchor == null) {
      anchor = hyper.topEnd;
    } // if
    // Only the chain that met the edge first in the walk holds it in segments. Chains further down
    // fall back to topEnd, the link from their prev chain.
    if (anchor != null && topAnchors.containsKey
        (anchor.source())) {
      // the upper part of the path is handled from the upper chains
      return null;
    } // if
    return anchor; // could be null at this point
  }

  /**
   * Release data objects held by the router.
   */
  public void reset (Environment env) {
    // After reset, finishRoutes cannot run until route has run again.
    topAnchors = null;
    bottomAnchors = null;
    horizontalChains = null;
    verticalChains = null;
  }

  //======================================================================
  // Static Class: RouteChain
  //----------------------------------------------------------------------
  /**
   * Local class RouteChain holds the edges sharing a key between two
   * adjacent layers, together with the connector node created for them.
   */
  static final class RouteChain {
    public Object key;
    /**
     * The original edges grouped under key, in the order they were found.
     */
    public LinkedChain ports;
    /**
     * In an upper chain, the edges with a target key still waiting for a lower chain. visited
     * mirrors it for duplicate checks, and both are set to null once passed to a later chain.
     */
    public List openEdges;
    public Set visited;
    public Node2 port;
    /**
     * The links to the prev and next chain with the same key, null until created.
     */
    public Edge topEnd, bottomEnd;
    public RouteChain prev, next;
    /**
     * Maps an original edge to its segment below the connector in an upper chain, or above it in a
     * lower chain.
     */
    public Map segments;

    /**
     * Constructor to allocate this data structure with empty
     * sequence of connector ports.
     */
    public RouteChain (Object id) {
      key = id;
      segments = new HashMap();
      ports = new LinkedChain();
      openEdges = new ArrayList();
      visited = new HashSet();
    }

  }

}
