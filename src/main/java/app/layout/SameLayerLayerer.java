/*
 * Moves degree-one nodes with a zero-weight edge into or beside the layer of their single
 * neighbor. collectBlocks tests each such leaf against group, port, layer-value, rank and sequence
 * constraints, groups the accepted leaves by neighbor and hides them. assignLayers builds one
 * LayerGroup per neighbor and sorts every leaf into one of four lists: forward and backward leaves
 * join the neighbor's own layer, while top and bottom leaves go to adjacent layers, with a new
 * first or last layer created when none exists. Groups whose leaves carry no pinning labels are
 * ordered later by applyLayerOrder after balancing; the rest are ordered at once. The calls must
 * run as collectBlocks, assignLayers, applyLayerOrder, since the hider, nodeStates, blockMap and
 * the hint flags carry state between them.
 */
package app.layout;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/*
 * Moves degree-one nodes into the layer of their single neighbor where no
 * constraint prevents it.
 */
class SameLayerLayerer {

   /**
    * Accepted leaves are hidden through this hider at the end of collectBlocks; later steps show a
    * leaf briefly to read its edge or labels, and propagateLayers and reorderNodes show leaves
    * again once they are placed.
    */
   private app.util.GraphHider tracker;
   private final EdgeReverser edgeReverser;
   /**
    * Supplies per-node layer info and per-edge port data for the leaves and their neighbors.
    */
   private final Link nodeData;
   private final LayerUpdater layerUpdater;
   /**
    * Created on the first reversal in propagateLayers; null means no edge was reversed, and
    * reverseEdges then does nothing.
    */
   private app.graph.EdgeAction reversedEdges;
   private app.graph.GroupMap sinkNodes;                // keys flagged by the head/tail data of the sequence constraints
   /**
    * Stays null when neither constraint provider exists, and every check that reads it then
    * passes.
    */
   private app.graph.GroupMap nodeStates;               // constraint state per candidate key
   /**
    * Set once any leaf is accepted; while false, assignLayers and applyLayerOrder return at once.
    */
   private boolean hasCandidates;
   /**
    * Only groups marked ready, filled in assignLayers and read by applyLayerOrder.
    */
   private app.graph.LinkedChain multiBlocks;
   /**
    * Maps each neighbor node to the list of its accepted leaves.
    */
   private app.graph.GroupMap blockMap;
   private app.graph.EdgeLabelData blockOrder;               // neighbors in the order their first candidate was found
   /**
    * Read in createLayerGroup: together with the neighbor sitting in layer 0 it turns on
    * hasBackLayerer.
    */
   private boolean hasForwardHint;         // set when a port constraint has side 2
   /**
    * Read in createLayerGroup: together with the neighbor sitting in the last layer it turns on
    * hasFwdLayerer.
    */
   private boolean hasBackHint;            // set when a port constraint has side -2
   private app.graph.NodeMap2 sameLayerFilter;          // configurable filter for same-layer eligible edges

   SameLayerLayerer(
         EdgeReverser edgeReverser,
         LayerUpdater layerUpdater,
         Link nodeData,
         app.geometry.Environment env) {
      // The filter is read once from the environment; when the provider is absent, isEligible
      // accepts every edge.
      this.sameLayerFilter = env.getDataProvider("y.layout.hierarchic.incremental.UndirectedLayerer.SAME_LAYER_CANDIDATE_DPKEY");
      this.edgeReverser = edgeReverser;
      this.layerUpdater = layerUpdater;
      this.nodeData = nodeData;
   }

   /**
    * Without routing key data there are no weights to test, so nothing is collected, hasCandidates
    * stays false and the later phases do nothing.
    */
   void collectBlocks(app.geometry.Environment env, app.graph.NodeMap2 constraints) {
      app.graph.NodeMap2 routeKeyData = env.getDataProvider(layout.routing.RoutingKeys.ROUTING_KEY);
      if (routeKeyData == null) {
         return;
      }

      // Used for the group-node and parent checks, and disposed before returning.
      b.f.grouping.Grouping groups = new b.f.grouping.Grouping(env);
      app.graph.EdgeLabelData nodes = new app.graph.EdgeLabelData();

      // degree-one nodes outside of groups whose edge has zero weight
      for (app.graph.NodeCursor nc = env.nodes(); nc.ok();) {
         app.graph.Node2 node = nc.node();
         int deg = node.degree();
         // Isolated nodes get a null edge; since deg == 1 is tested before hasZeroWeight, only a
         // real edge is ever passed to it.
         app.graph.Edge edge = deg > 0 ? node.edges().edge() : null;
         if (!groups.isGroupNode(node) && deg == 1 && hasZeroWeight(edge, routeKeyData)) {
            nodes.add(node);
         }
         nc.next();
      }

      if (!nodes.isEmpty()) {
         // Any of these providers may be null, and each check below treats a null provider as "no
         // constraint"; a null ids provider makes resolveKey fall back to the node itself.
         app.graph.NodeMap2 layerValues = env.getDataProvider(Config.LAYER_VALUE_KEY);
         app.graph.NodeMap2 lanes = env.getDataProvider(Rank.KEY);
         app.graph.NodeMap2 ids = env.getDataProvider(b.f.grouping.HierarchyKeys.NODE_ID);
         app.graph.NodeMap2 nodeCandidates = env.getDataProvider(BlockageGraph.DPKEY);
         app.graph.NodeMap2 sourceCandidates = env.getDataProvider(Blockage.SOURCE_KEY);
         app.graph.NodeMap2 targetCandidates = env.getDataProvider(Blockage.TARGET_KEY);

         // Must run before the candidate loop, because isSameLayerCandidate reads the nodeStates
         // and sinkNodes it fills.
         collectNodeStates(env, nodes, ids);
         tracker = new app.util.GraphHider(env);

         blockMap = app.util.Factory.createMap();
         blockOrder = new app.graph.EdgeLabelData();
         app.graph.EdgeLabelData markedNodes = new app.graph.EdgeLabelData();
         for (app.graph.NodeCursor c = nodes.nodes(); c.ok();) {
            app.graph.Node2 source = c.node();
            if (isSameLayerCandidate(source, groups, ids, layerValues, lanes, constraints, nodeCandidates, sourceCandidates, targetCandidates)) {
               markedNodes.add(source);
               // The single neighbor of the leaf; its list in blockMap collects all leaves
               // attached to it.
               app.graph.Node2 target = source.neighbors().node();
               app.graph.EdgeLabelData blocks = (app.graph.EdgeLabelData) blockMap.get(target);
               if (blocks == null) {
                  blocks = new app.graph.EdgeLabelData();
                  blockMap.set(target, blocks);
                  // The neighbor is recorded only when its list is first created, so groups are
                  // later built in order of first accepted leaf: leaves x→g, y→h, z→g give the
                  // order g, h.
                  blockOrder.add(target);
               }
               blocks.add(source);
               hasCandidates = true;
            }
            c.next();
         }
         // Leaves are hidden as one batch after all were tested, so each test runs on the graph
         // before any leaf was hidden.
         tracker.hide(markedNodes);
      }
      groups.dispose();
      // sinkNodes is only needed by violatesOrder during the candidate loop above, so it is
      // dropped here.
      sinkNodes = null;
   }

   /**
    * The node counts as fixed when any label of its edge has a model that reports pinsNode() or pinsEndNode(). A
    * null label array means free.
    */
   private boolean isFreeToMove(app.geometry.Environment env, LayoutSettings layoutSettings, app.graph.Node2 node) {
      // The node is shown so its edge can be reached and is hidden again right after, leaving the
      // hidden state as the caller had it.
      tracker.unhideNode(node, true);
      app.geometry.Label[] labels = layoutSettings.labelsFor(env, node.edges().edge(), true);
      tracker.hideNode(node);

      if (labels != null) {
         for (int i = 0; i < labels.length; i++) {
            app.geometry.Label label = labels[i];
            app.geometry.LabelModel model = label.getModel();
            if (model.pinsNode() || model.pinsEndNode()) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Builds one NodeInfo per candidate key and fills it from two sources: port constraints mark a
    * node or record partners as predecessors, and sequence constraints record left and right
    * neighbors and the flagged head or tail keys in sinkNodes.
    */
   private void collectNodeStates(app.geometry.Environment env, app.graph.EdgeLabelData candidates, app.graph.NodeMap2 ids) {
      app.graph.NodeMap2 constraints = env.getDataProvider(EdgeEditor.nodeMapKey);
      app.graph.NodeMap2 groupConstraints = env.getDataProvider(NodeKeys.settingsKey);

      // With neither provider, nodeStates stays null and all order checks pass.
      if (constraints == null && groupConstraints == null) {
         return;
      }
      nodeStates = app.util.Factory.createMap();
      for (app.graph.NodeCursor nc = candidates.nodes(); nc.ok();) {
         app.graph.Node2 m = nc.node();
         Object key = resolveKey(m, ids);
         // Only keys created here collect constraint data; constraints between nodes that are not
         // candidates only affect the hint flags.
         nodeStates.set(key, new NodeInfo());
         nc.next();
      }

      if (constraints != null) {
         // Per-environment map from node key to a chain of EdgeFeature objects; only
         // PortConstraint entries are used.
         app.graph.NodeMap2 edgeConstraints = (app.graph.NodeMap2) constraints.get(env);
         if (edgeConstraints != null) {
            for (app.graph.NodeCursor nc = env.nodes(); nc.ok();) {
               app.graph.Node2 n = nc.node();
               Object key = resolveKey(n, ids);
               app.graph.LinkedChain features = (app.graph.LinkedChain) edgeConstraints.get(key);
               if (features != null) {
                  app.graph.Cursor2 edgeCursor = features.cursor();
                  while (edgeCursor.ok()) {
                     EdgeFeature properties = (EdgeFeature) edgeCursor.current();
                     if (properties instanceof PortConstraint) {
                        PortConstraint pc = (PortConstraint) properties;
                        Object partner = pc.partner();
                        NodeInfo info = (NodeInfo) nodeStates.get(key);
                        NodeInfo secondInfo = (NodeInfo) nodeStates.get(partner);
                        // The hint flags are set for every port constraint in the graph, whether
                        // or not a candidate is involved.
                        if (pc.side() == 2) {
                           hasForwardHint = true;
                        }
                        if (pc.side() == -2) {
                           hasBackHint = true;
                        }

                        if (info != null || secondInfo != null) {
                           // A nonzero side marks both ends, so violatesReverseOrder rejects them;
                           // side 0 instead records each end as the other's predecessor, which
                           // later lets hasCompanionIn place the leaf beside its neighbor.
                           if (pc.side() != 0) {
                              if (info != null) {
                                 info.isMarked = true;
                              }
                              if (secondInfo != null) {
                                 secondInfo.isMarked = true;
                              }
                           } else {
                              if (info != null) {
                                 info.addPredecessor(partner);
                              }
                              if (secondInfo != null) {
                                 secondInfo.addPredecessor(key);
                              }
                           }
                        }
                     }
                     edgeCursor.next();
                  }
               }
               nc.next();
            }
         }
      }

      if (groupConstraints != null) {
         app.graph.Settings settings = (app.graph.Settings) groupConstraints.get(env);
         if (settings != null) {
            // id2nodeMap maps a node key to its sequence node; node2idMap built below is its
            // inverse for the graph's nodes, so sequence edges can be turned back into keys.
            Map id2nodeMap = (Map) settings.getDataProvider(SequenceConstraintKeys.id2NodeKey).get(null);
            app.graph.NodeMap2 headTailData = settings.getDataProvider(SequenceConstraintKeys.headTailKey);
            Map node2idMap = new HashMap();
            for (app.graph.NodeCursor nc = env.nodes(); nc.ok();) {
               Object key = resolveKey(nc.node(), ids);
               node2idMap.put(id2nodeMap.get(key), key);
               nc.next();
            }

            Object sourceKey;
            Object targetKey;

            // Each sequence edge adds its target to the source's right list and its source to the
            // target's left list.
            for (app.graph.EdgeIterator ec = settings.edges(); ec.ok();) {
               app.graph.Edge edge = ec.edge();
               sourceKey = node2idMap.get(edge.source());
               targetKey = node2idMap.get(edge.target());
               NodeInfo info1 = (NodeInfo) nodeStates.get(sourceKey);
               if (info1 != null) {
                  info1.addNeighbor(targetKey, false);
               }
               NodeInfo info2 = (NodeInfo) nodeStates.get(targetKey);
               if (info2 != null) {
                  info2.addNeighbor(sourceKey, true);
               }
               ec.next();
            }

            if (headTailData != null) {
               for (app.graph.NodeCursor nc = settings.nodes(); nc.ok();) {
                  app.graph.Node2 n = nc.node();
                  Object data = headTailData.get(n);
                  // TRUE and FALSE both flag the key; any other value, including null, leaves it
                  // unflagged.
                  if (Boolean.TRUE.equals(data)) {
                     if (sinkNodes == null) {
                        sinkNodes = app.util.Factory.createMap();
                     }
                     sinkNodes.setBool(node2idMap.get(n), true);
                  } else if (Boolean.FALSE.equals(data)) {
                     if (sinkNodes == null) {
                        sinkNodes = app.util.Factory.createMap();
                     }
                     sinkNodes.setBool(node2idMap.get(n), true);
                  }
                  nc.next();
               }
            }
         }
      }
   }

   /**
    * The parameter named group is the leaf's neighbor. The tests run in order and the first hit
    * rejects the leaf; a leaf is accepted only if none applies.
    */
   private boolean isSameLayerCandidate(
         app.graph.Node2 node,
         b.f.grouping.Grouping groups,
         app.graph.NodeMap2 ids,
         app.graph.NodeMap2 layerValues,
         app.graph.NodeMap2 lanes,
         app.graph.NodeMap2 constraints,
         app.graph.NodeMap2 nodeCandidates,
         app.graph.NodeMap2 sourceCandidates,
         app.graph.NodeMap2 targetCandidates) {
      app.graph.Edge edge = node.edges().edge();
      app.graph.Node2 group = edge.opposite(node);

      // A neighbor of degree one means two leaves joined only to each other; neither is moved.
      if (group.degree() == 1) {
         return false;
      }

      // Rejected when the neighbor is a group node, the two nodes have different parents, both
      // edge ends are constrained to the same north or south side, or any of the four port slots
      // is set.
      if (groups.isGroupNode(group) ||
            groups.getParent(node) != groups.getParent(group) ||
            hasOpposingPorts(edge) ||
            hasPortConstraints(edge)) {
         return false;
      }
      if (constraints != null) {
         // When a constraints map exists, a leaf with no entry or an entry whose type is not 0 is
         // rejected.
         Config.PathEntry entry = (Config.PathEntry) constraints.get(node);
         if (entry == null || entry.type != 0) {
            return false;
         }
      }
      if (hasPortCandidates(edge, sourceCandidates) ||
            hasPortCandidates(edge, targetCandidates) ||
            hasNodePortCandidates(node, nodeCandidates) ||
            hasDifferentValue(node, group, layerValues) ||
            violatesLayerRank(node, group, lanes) ||
            violatesReverseOrder(node, group, ids) ||
            violatesOrder(node, group, ids)) {
         return false;
      }
      return true;
   }

   /**
    * True only when both ends carry a port constraint and both are south or both are north; a
    * single constrained end never counts.
    */
   private boolean hasOpposingPorts(app.graph.Edge e) {
      EdgeInfo data = nodeData.getEdgeData(e);
      app.geometry.NodeInfo sInfo = data.getSourcePortConstraint();
      app.geometry.NodeInfo tInfo = data.getTargetPortConstraint();

      if (sInfo != null && tInfo != null) {
         if ((sInfo.isSouth() && tInfo.isSouth()) || (sInfo.isNorth() && tInfo.isNorth())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Rejects when the leaf's or the neighbor's key is flagged in sinkNodes, or when any left or
    * right sequence neighbor is not the neighbor's key (compared by reference). A right list of
    * [g] with neighbor key g passes; [g, h] fails at h.
    */
   private boolean violatesOrder(app.graph.Node2 source, app.graph.Node2 target, app.graph.NodeMap2 ids) {
      if (nodeStates != null) {
         Object s = resolveKey(source, ids);
         NodeInfo info = (NodeInfo) nodeStates.get(s);

         if (info != null) {
            Object t = resolveKey(target, ids);
            if (sinkNodes != null && (sinkNodes.getBool(t) || sinkNodes.getBool(s))) {
               return true;
            }

            app.graph.LinkedChain leftNodes = info.getLeftNodes();
            if (leftNodes != null) {
               for (app.graph.Cursor2 cursor = leftNodes.cursor(); cursor.ok();) {
                  Object neighbor = cursor.current();

                  if (neighbor != t) {
                     return true;
                  }
                  cursor.next();
               }
            }

            app.graph.LinkedChain rightNodes = info.getRightNodes();
            if (rightNodes != null) {
               for (app.graph.Cursor2 cursor = rightNodes.cursor(); cursor.ok();) {
                  Object neighbor = cursor.current();

                  if (neighbor != t) {
                     return true;
                  }
                  cursor.next();
               }
            }
         }
      }
      return false;
   }

   /**
    * Rejects a leaf marked by a nonzero-side port constraint, or one with any predecessor other
    * than its neighbor's key. Leaves with no NodeInfo pass.
    */
   private boolean violatesReverseOrder(app.graph.Node2 source, app.graph.Node2 target, app.graph.NodeMap2 ids) {
      if (nodeStates != null) {
         Object s = resolveKey(source, ids);
         NodeInfo info = (NodeInfo) nodeStates.get(s);

         if (info != null) {
            if (info.isMarked) {
               return true;
            }

            Object t = resolveKey(target, ids);

            app.graph.LinkedChain predecessors = info.getPredecessors();
            if (predecessors != null) {
               for (app.graph.Cursor2 cursor = predecessors.cursor(); cursor.ok();) {
                  Object neighbor = cursor.current();

                  if (t != neighbor) {
                     return true;
                  }
                  cursor.next();
               }
            }
         }
      }
      return false;
   }

   /**
    * True when any of the left, right, top or bottom port slots is set.
    */
   private boolean hasPortConstraints(app.graph.Edge e) {
      EdgeInfo edgeData = nodeData.getEdgeData(e);

      return !(edgeData.leftPort() == null && edgeData.rightPort() == null && edgeData.topPort() == null && edgeData.bottomPort() == null);
   }

   /**
    * A leaf without a rank passes; a ranked leaf fails when the neighbor has no rank or compareTo
    * reports a difference.
    */
   private static boolean violatesLayerRank(app.graph.Node2 source, app.graph.Node2 target, app.graph.NodeMap2 lanes) {
      if (lanes != null) {
         Rank rank1 = (Rank) lanes.get(source);
         Rank rank2 = (Rank) lanes.get(target);

         if (rank1 != null) {
            if (rank2 != null) {
               return rank1.compareTo(rank2) != 0;
            }
            else {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Compares by reference, and only when the first value is set: u = A, v = null gives true, but
    * u = null gives false whatever v holds.
    */
   private static boolean hasDifferentValue(app.graph.Node2 a, app.graph.Node2 b, app.graph.NodeMap2 data) {
      if (data != null) {
         Object u = data.get(a);
         Object v = data.get(b);

         if (u != null) {
            return u != v;
         }
      }
      return false;
   }

   /**
    * The routing key data is read as a double per edge; only exactly 0.0 counts.
    */
   private static boolean hasZeroWeight(app.graph.Edge e, app.graph.NodeMap2 weightData) {
      return weightData.getDouble(e) == 0.0;
   }

   /**
    * True only for a non-null, non-empty Collection stored for the edge.
    */
   private static boolean hasPortCandidates(app.graph.Edge e, app.graph.NodeMap2 candidates) {
      return candidates != null && candidates.get(e) != null && !((Collection) candidates.get(e)).isEmpty();
   }

   private static boolean hasNodePortCandidates(app.graph.Node2 node, app.graph.NodeMap2 candidates) {
      return candidates != null && candidates.get(node) != null && ((BlockageGraph) candidates.get(node)).size() > 0;
   }

   /**
    * For each neighbor in blockOrder it builds a LayerGroup, finds adjacent layers, adds a first
    * or last layer where a group needs one, places top and bottom leaves, places leaves of groups
    * that are not ready, and then updates the layers.
    */
   void assignLayers(app.geometry.Environment env, LayeredGraph graph) {
      if (!hasCandidates) {
         return;
      }
      app.graph.LinkedChain groups = new app.graph.LinkedChain();
      multiBlocks = new app.graph.LinkedChain();

      app.graph.NodeMap2 ids = env.getDataProvider(b.f.grouping.HierarchyKeys.NODE_ID);
      LayoutSettings layoutSettings = LayoutSettings.of(env);
      boolean createBottomLayer = false;
      boolean createTopLayer = false;

      for (app.graph.NodeCursor nc = blockOrder.nodes(); nc.ok();) {
         app.graph.Node2 group = nc.node();
         app.graph.EdgeLabelData blocks = (app.graph.EdgeLabelData) blockMap.get(group);
         if (blocks != null) {
            LayerGroup currentGroup = createLayerGroup(env, graph, layoutSettings, ids, group, blocks);

            Layer groupLayer = graph.getLayer(currentGroup.nodeInfo.getLayerIndex());
            currentGroup.linkToLayers(graph, groupLayer);

            // propagateLayers puts bottomNodes into topLink and topNodes into bottomLink, so a
            // non-empty list with a missing link requires a new layer on that side.
            if (!currentGroup.bottomNodes.isEmpty() && currentGroup.topLink == null) {
               createTopLayer = true;
            }
            if (!currentGroup.topNodes.isEmpty() && currentGroup.bottomLink == null) {
               createBottomLayer = true;
            }

            groups.add(currentGroup);
            if (currentGroup.ready) {
               multiBlocks.add(currentGroup);
            }
         }
         nc.next();
      }

      Layer topLayer = null;
      if (createTopLayer) {
         // Layers are created with type 0, the type that findPrevLayerNode and findNextLayerNode
         // look for.
         topLayer = graph.createLayer((byte) 0, 0);
      }

      Layer bottomLayer = null;
      if (createBottomLayer) {
         bottomLayer = graph.createLayer((byte) 0, graph.layerCount());
      }

      // groups without a neighboring layer use the newly created ones
      if (createTopLayer || createBottomLayer) {
         for (app.graph.Cursor2 layerGroupCursor = groups.cursor(); layerGroupCursor.ok();) {
            LayerGroup layerGroup = (LayerGroup) layerGroupCursor.current();
            if (layerGroup != null) {
               // Only null links are filled, so links found by linkToLayers are kept. When only
               // one new layer exists, the other link may remain null, but then that group's
               // matching list is empty and propagateLayers returns early.
               if (layerGroup.topLink == null) {
                  layerGroup.topLink = topLayer;
               }
               if (layerGroup.bottomLink == null) {
                  layerGroup.bottomLink = bottomLayer;
               }
            }
            layerGroupCursor.next();
         }
      }

      // Every group, ready or not, has its top and bottom leaves placed here; forward and backward
      // leaves of ready groups stay hidden until applyLayerOrder.
      for (app.graph.Cursor2 layerGroupCursor = groups.cursor(); layerGroupCursor.ok();) {
         LayerGroup layerGroup = (LayerGroup) layerGroupCursor.current();
         layerGroup.applyAll(env);
         layerGroupCursor.next();
      }

      // groups that are not ready are placed without a listener
      for (app.graph.Cursor2 cursor = groups.cursor(); cursor.ok();) {
         LayerGroup lg = (LayerGroup) cursor.current();
         if (!lg.ready) {
            // Passing a null listener is fine, since reorderNodes uses the listener only when the
            // group is ready.
            lg.applyOrder(env, graph, null);
         }
         cursor.next();
      }

      // update and then finish are run once after all groups are placed, not once per group.
      layerUpdater.update(graph);
      layerUpdater.finish(graph);
   }

   /**
    * Orders the leaves of ready groups inside their neighbor's layer after balancing the two
    * sides, notifying the listener for each leaf edge. Needs assignLayers to have run, since
    * multiBlocks is created there; with no candidates it returns before touching multiBlocks.
    */
   void applyLayerOrder(app.geometry.Environment env, LayeredGraph graph, LayerListener listener) {
      if (hasCandidates && !multiBlocks.isEmpty()) {
         for (app.graph.Cursor2 cursor = multiBlocks.cursor(); cursor.ok();) {
            LayerGroup group = (LayerGroup) cursor.current();
            group.balanceSides();
            group.applyOrder(env, graph, listener);
            cursor.next();
         }
         layerUpdater.update(graph);
         layerUpdater.finish(graph);
      }
   }

   /**
    * With no filter every edge is eligible; otherwise the filter's boolean for the edge decides.
    */
   private boolean isEligible(app.graph.Edge edge) {
      return sameLayerFilter == null || sameLayerFilter.getBool(edge);
   }

   /**
    * Sorts the group's leaves into forward, backward, top and bottom lists in two passes: first
    * leaves that a constraint or port setting places, then the rest by filling empty sides. It
    * then decides readiness from the labels of the forward and backward leaves.
    */
   private LayerGroup createLayerGroup(app.geometry.Environment env, LayeredGraph graph, LayoutSettings layoutSettings, app.graph.NodeMap2 ids, app.graph.Node2 group, app.graph.EdgeLabelData blocks) {
      LayerGroup lgc = new LayerGroup(group, graph);
      int groupLayerIndex = lgc.nodeInfo.getLayerIndex();
      // In the last layer a back-side port hint turns on hasFwdLayerer, and in layer 0 a
      // forward-side hint turns on hasBackLayerer; both steer leaves away from the missing side.
      boolean hasFwdLayerer = hasBackHint && groupLayerIndex == graph.layerCount() - 1;
      boolean hasBackLayerer = hasForwardHint && groupLayerIndex == 0;

      // nodes that were placed by a constraint in the first pass
      HashSet prioritySet = new HashSet();
      for (app.graph.NodeCursor nc = blocks.nodes(); nc.ok();) {
         app.graph.Node2 node = nc.node();
         // The leaf is shown only while its edge is read and hidden again at the end of this
         // iteration.
         tracker.unhideNode(node, true);

         app.graph.Edge edge = node.edges().edge();

         NodeInfo ni = nodeStates != null ? (NodeInfo) nodeStates.get(resolveKey(node, ids)) : null;
         boolean isEligible = isEligible(edge);

         // A leaf paired with its neighbor by a side-0 port constraint goes to the smaller
         // same-layer side, or to forward on a tie, and is left unfixed so balanceSides may still
         // move it.
         if (hasCompanionIn(group, ids, ni)) {
            if (lgc.backwardNodes.size() < lgc.forwardNodes.size()) {
               lgc.backwardNodes.add(node);
            } else {
               lgc.forwardNodes.add(node);
            }
            prioritySet.add(node);
         } else if (isEligible && hasPredecessorIn(group, ids, ni)) {
            lgc.backwardNodes.add(node);
            prioritySet.add(node);
            lgc.fixNode(node);
         } else if (isEligible && hasSuccessorIn(group, ids, ni)) {
            lgc.forwardNodes.add(node);
            prioritySet.add(node);
            lgc.fixNode(node);
         } else if (assignToGroup(node, lgc, hasBackLayerer, hasFwdLayerer, isEligible)) {
            prioritySet.add(node);
         }
         tracker.hideNode(node);
         nc.next();
      }

      for (app.graph.NodeCursor nc = blocks.nodes(); nc.ok();) {
         app.graph.Node2 node = nc.node();
         if (!prioritySet.contains(node)) {
            tracker.unhideNode(node, true);
            app.graph.Edge edge = node.edges().edge();
            tracker.hideNode(node);
            boolean isEligible = isEligible(edge);
            // Eligible leaves first fill an empty forward side, then an empty backward side; later
            // ones go to the top or bottom list as the layerer flags direct.
            if (isEligible && lgc.forwardNodes.isEmpty()) {
               lgc.forwardNodes.add(node);
            }
            else if (isEligible && lgc.backwardNodes.isEmpty()) {
               lgc.backwardNodes.add(node);
            }
            else if (hasFwdLayerer && hasBackLayerer) {
               lgc.forwardNodes.add(node);
            }
            else if (hasFwdLayerer) {
               lgc.bottomNodes.add(node);
            }
            else if (hasBackLayerer) {
               lgc.topNodes.add(node);
            }
            else {
               // Without flags the smaller list wins and a tie goes to top: with top 2 and bottom
               // 2 the leaf goes to top; with top 3 and bottom 2 it goes to bottom.
               if (lgc.topNodes.size() > lgc.bottomNodes.size()) {
                  lgc.bottomNodes.add(node);
               } else {
                  lgc.topNodes.add(node);
               }
            }
         }
         nc.next();
      }

      // the group is ready only if all same-layer nodes can move freely
      lgc.ready = true;
      for (app.graph.NodeCursor cursor = lgc.backwardNodes.nodes(); cursor.ok();) {
         app.graph.Node2 node = cursor.node();
         // One leaf with a pinning label makes the whole group not ready, so its leaves are placed
         // without reordering or listener calls.
         if (!isFreeToMove(env, layoutSettings, node)) {
            lgc.ready = false;
            break;
         }
         cursor.next();
      }

      if (lgc.ready) {
         for (app.graph.NodeCursor cursor = lgc.forwardNodes.nodes(); cursor.ok();) {
            app.graph.Node2 node = cursor.node();
            if (!isFreeToMove(env, layoutSettings, node)) {
               lgc.ready = false;
               break;
            }
            cursor.next();
         }
      }
      return lgc;
   }

   /**
    * Places a leaf by the port sides at its own end and its neighbor's end. Leaves on the left or
    * right of the neighbor are fixed so balanceSides will not move them. Returns false when
    * neither end has a side or no rule fits.
    */
   private boolean assignToGroup(app.graph.Node2 node, LayerGroup group, boolean hasBackLayerer, boolean hasFwdLayerer, boolean isEligible) {
      app.graph.Edge edge = node.edges().edge();
      EdgeInfo data = nodeData.getEdgeData(edge);
      // Whichever end the node sits on, sourceInfo always ends up as the info of the node's own
      // end and targetInfo as the info of the neighbor's end. Infos whose isAnySide() is true count as
      // absent.
      app.geometry.NodeInfo targetInfo = edge.source() == node ? data.getTargetPortConstraint() : data.getSourcePortConstraint();
      app.geometry.NodeInfo sourceInfo = edge.source() == node ? data.getSourcePortConstraint() : data.getTargetPortConstraint();

      // An info reporting isAnySide() counts as absent, so a leaf whose ends are both
      // unconstrained falls through to the second pass.
      boolean hasTarget = targetInfo != null && !targetInfo.isAnySide();
      boolean hasSource = sourceInfo != null && !sourceInfo.isAnySide();
      if (!hasTarget && !hasSource) {
         return false;
      }

      if (!hasTarget) {
         // A node whose edge fails the filter is refused when its info reports isEast() or isWest().
         if (!isEligible && (sourceInfo.isEast() || sourceInfo.isWest())) {
            return false;
         }
         // Example: own end south without a back layerer goes to bottom; own end west goes to
         // forward; east, or a north or south end blocked by its layerer flag, lands in backward.
         if (sourceInfo.isSouth() && !hasBackLayerer) {
            group.bottomNodes.add(node);
            return true;
         } else if (sourceInfo.isNorth() && !hasFwdLayerer) {
            group.topNodes.add(node);
            return true;
         } else if (sourceInfo.isWest()) {
            group.forwardNodes.add(node);
            group.fixNode(node);
            return true;
         }
         group.backwardNodes.add(node);
         group.fixNode(node);
         return true;
      }

      if (!hasSource) {
         // Mirror of the case above for the neighbor's end: south goes to top, north to bottom,
         // west to backward, and anything else to forward.
         if (!isEligible && (targetInfo.isEast() || targetInfo.isWest())) {
            return false;
         }
         if (targetInfo.isSouth() && !hasFwdLayerer) {
            group.topNodes.add(node);
            return true;
         } else if (targetInfo.isNorth() && !hasBackLayerer) {
            group.bottomNodes.add(node);
            return true;
         } else if (targetInfo.isWest()) {
            group.backwardNodes.add(node);
            group.fixNode(node);
            return true;
         }
         group.forwardNodes.add(node);
         group.fixNode(node);
         return true;
      }

      // Both ends on the same east or west side: the layerer flags decide first, else the smaller
      // of top and bottom, with a tie going to top.
      if ((targetInfo.isEast() && sourceInfo.isEast()) || (targetInfo.isWest() && sourceInfo.isWest())) {
         if (hasBackLayerer) {
            group.topNodes.add(node);
            return true;
         }
         if (hasFwdLayerer) {
            group.bottomNodes.add(node);
            return true;
         }

         if (group.bottomNodes.size() < group.topNodes.size()) {
            group.bottomNodes.add(node);
            return true;
         } else {
            group.topNodes.add(node);
            return true;
         }
      } else if (!hasFwdLayerer && ((targetInfo.isSouth() && !sourceInfo.isSouth()) || (targetInfo.isEast() && sourceInfo.isNorth()) || (targetInfo.isWest() && sourceInfo.isNorth()))) {
         group.topNodes.add(node);
         return true;
      } else if (!hasBackLayerer && ((targetInfo.isNorth() && !sourceInfo.isNorth()) || (targetInfo.isEast() && sourceInfo.isSouth()) || (targetInfo.isWest() && sourceInfo.isSouth()))) {
         group.bottomNodes.add(node);
         return true;
      } else if (isEligible && targetInfo.isEast() && sourceInfo.isWest()) {
         group.forwardNodes.add(node);
         group.fixNode(node);
         return true;
      } else if (isEligible && targetInfo.isWest() && sourceInfo.isEast()) {
         group.backwardNodes.add(node);
         group.fixNode(node);
         return true;
      }
      return false;
   }

   /**
    * True when the neighbor's key is among the leaf's side-0 port partners; this check uses
    * equals, while the order checks compare by reference.
    */
   private boolean hasCompanionIn(app.graph.Node2 node, app.graph.NodeMap2 ids, NodeInfo info) {
      if (info != null && info.predecessors != null) {
         Object preNode = resolveKey(node, ids);
         for (app.graph.Cursor2 cursor = info.predecessors.cursor(); cursor.ok();) {
            Object neighbor = cursor.current();
            if (neighbor.equals(preNode)) {
               return true;
            }
            cursor.next();
         }
      }
      return false;
   }

   /**
    * True when the neighbor's key is in the leaf's right list, that is, a sequence edge runs from
    * the leaf to the neighbor.
    */
   private boolean hasPredecessorIn(app.graph.Node2 node, app.graph.NodeMap2 ids, NodeInfo info) {
      if (info != null && info.hasRight(resolveKey(node, ids))) {
         return true;
      }
      return false;
   }

   /**
    * True when the neighbor's key is in the leaf's left list, that is, a sequence edge runs from
    * the neighbor to the leaf.
    */
   private boolean hasSuccessorIn(app.graph.Node2 node, app.graph.NodeMap2 ids, NodeInfo info) {
      if (info != null && info.hasLeft(resolveKey(node, ids))) {
         return true;
      }
      return false;
   }

   /**
    * Calls the edge reverser once more on each edge that propagateLayers reversed; if none were
    * reversed, it does nothing.
    */
   void reverseEdges(app.geometry.Environment env) {
      if (reversedEdges != null) {
         for (app.graph.EdgeIterator eit = reversedEdges.edges(); eit.ok();) {
            edgeReverser.reverse(env, nodeData, eit.edge());
            eit.next();
         }
      }
   }

   private static void copyPrecedence(app.layout.NodeInfo target, app.layout.NodeInfo source) {
      // The box is copied only when the target has none. An existing box is never replaced.
      if (source.box() != null && target.box() == null) {
         if (target instanceof app.layout.NodeInfo) {
            target.setBox(source.box());
         }
      }
   }

   /**
    * Uses the node's id when the provider exists and holds a value for it, otherwise the node
    * itself, so keys from both cases can be mixed in nodeStates.
    */
   private static Object resolveKey(app.graph.Node2 node, app.graph.NodeMap2 dataMap) {
      return dataMap != null && dataMap.get(node) != null ? dataMap.get(node) : node;
   }


//-------------- INNER CLASSES -----------------
   private static class NodeInfo {
      /**
       * Set by any port constraint with a nonzero side that touches this key; such a leaf is never
       * moved.
       */
      private boolean isMarked;
      /**
       * Partners from side-0 port constraints; created lazily, so null means none.
       */
      private app.graph.LinkedChain predecessors;
      /**
       * Created lazily; null means no sequence neighbor on that side.
       */
      private app.graph.LinkedChain leftNodes;
      private app.graph.LinkedChain rightNodes;

      void addPredecessor(Object node) {
         if (predecessors == null) {
            predecessors = new app.graph.LinkedChain();
         }
         predecessors.add(node);
      }

      app.graph.LinkedChain getPredecessors() {
         return predecessors;
      }

      /**
       * true adds to the left list and false to the right list; duplicates are kept.
       */
      void addNeighbor(Object node, boolean isLeftNeighbor) {
         if (isLeftNeighbor) {
           if (leftNodes == null) {
              leftNodes = new app.graph.LinkedChain();
           }
           leftNodes.add(node);
           return;
         }
         if (rightNodes == null) {
            rightNodes = new app.graph.LinkedChain();
         }
         rightNodes.add(node);
      }

      app.graph.LinkedChain getLeftNodes() {
         return leftNodes;
      }

      app.graph.LinkedChain getRightNodes() {
         return rightNodes;
      }

      boolean hasLeft(Object node) {
         return leftNodes != null && leftNodes.contains(node);
      }

      boolean hasRight(Object node) {
         return rightNodes != null && rightNodes.contains(node);
      }
   }

   /**
    * State for one neighbor node and the leaves assigned to it. Forward and backward leaves are
    * placed after and before the neighbor in its own layer, while top and bottom leaves go to
    * bottomLink and topLink.
    */
   private class LayerGroup {
      private final app.graph.Node2 node;
      private final app.layout.NodeInfo nodeInfo;
      private final app.graph.EdgeLabelData forwardNodes = new app.graph.EdgeLabelData();
      private final app.graph.EdgeLabelData backwardNodes = new app.graph.EdgeLabelData();
      private final app.graph.EdgeLabelData topNodes = new app.graph.EdgeLabelData();
      private final app.graph.EdgeLabelData bottomNodes = new app.graph.EdgeLabelData();
      /**
       * Nearest type-0 layer before the neighbor's layer, or a new first layer; bottomNodes are
       * placed here.
       */
      private Layer topLink;
      /**
       * Nearest type-0 layer after the neighbor's layer, or a new last layer; topNodes are placed
       * here.
       */
      private Layer bottomLink;
      /**
       * True when no forward or backward leaf has a pinning label; only ready groups are reordered
       * and reported to the listener.
       */
      private boolean ready;
      /**
       * Leaves placed by a constraint or a port side; balanceSides leaves them where they are.
       */
      private app.graph.GroupMap fixedNodes;

      private LayerGroup(app.graph.Node2 node, LayeredGraph graph) {
         this.node = node;
         nodeInfo = nodeData.getNodeInfo(node);
      }

      /**
       * Looks for links only when top or bottom leaves exist. With one layer, or at either end of
       * the layer list, the missing side stays null so assignLayers creates a layer there.
       */
      private void linkToLayers(LayeredGraph graph, Layer layer) {
         if (!bottomNodes.isEmpty() || !topNodes.isEmpty()) {
            if (graph.layerCount() == 1) {
               topLink = null;
               bottomLink = null;
               return;
            }

            int layerIndex = layer.index();
            if (layerIndex == graph.layerCount() - 1) {
               this.topLink = findPrevLayerNode(graph, layerIndex);
               bottomLink = null;
               return;
            }
            if (layerIndex == 0) {
               topLink = null;
               bottomLink = findNextLayerNode(graph, layerIndex);
               return;
            }
            topLink = findPrevLayerNode(graph, layerIndex);
            bottomLink = findNextLayerNode(graph, layerIndex);
         }
      }

      /**
       * Scans downward from just before the start index and skips layers whose type is not 0;
       * returns null when none is found.
       */
      private Layer findPrevLayerNode(LayeredGraph graph, int fromLayerIndex) {
         for (int i = fromLayerIndex - 1; i >= 0; i--) {
            Layer layer = graph.getLayer(i);
            if (layer.type() == 0) {
               return layer;
            }
         }
         return null;
      }

      private Layer findNextLayerNode(LayeredGraph graph, int fromLayerIndex) {
         for (int i = fromLayerIndex + 1; i < graph.layerCount(); i++) {
            Layer layer = graph.getLayer(i);
            if (layer.type() == 0) {
               return layer;
            }
         }
         return null;
      }

      /**
       * Adds the chosen leaves to the layer on the opposite link and copies the neighbor's box to
       * any leaf that has none. Each leaf edge that now runs from a higher layer index to a lower
       * one is reversed and recorded.
       */
      private void propagateLayers(app.geometry.Environment env, boolean top) {
         app.graph.EdgeLabelData targetNodes = top ? topNodes : bottomNodes;
         if (targetNodes.isEmpty()) {
            return;
         }
         tracker.unhide(targetNodes, true);
         // Not null here: a non-empty list with a missing link made assignLayers create and assign
         // a layer.
         Layer referenceLayer = top ? bottomLink : topLink;

         for (app.graph.NodeCursor nc = targetNodes.nodes(); nc.ok();) {
            app.graph.Node2 block = nc.node();
            referenceLayer.add(block);
            SameLayerLayerer.copyPrecedence(nodeData.getNodeInfo(block), nodeInfo);
            app.graph.Edge targetEdge = block.edges().edge();
            // edges that now point upwards are reversed
            if (nodeData.getNodeInfo(targetEdge.source()).getLayerIndex() > nodeData.getNodeInfo(targetEdge.target()).getLayerIndex()) {
               edgeReverser.reverse(env, nodeData, targetEdge);
               if (reversedEdges == null) {
                  reversedEdges = new app.graph.EdgeAction();
               }
               reversedEdges.add(targetEdge);
            }
            nc.next();
         }
      }

      /**
       * Adds forward (top = true) or backward leaves to the neighbor's own layer. For a ready
       * group each leaf is then moved next to the neighbor and the listener is told about its
       * edge.
       */
      private void reorderNodes(app.geometry.Environment env, LayeredGraph graph, LayerListener layerListener, boolean top) {
         app.graph.EdgeLabelData targetNodes = top ? forwardNodes : backwardNodes;
         if (targetNodes.isEmpty()) {
            return;
         }
         tracker.unhide(targetNodes, true);
         Layer referenceLayer = graph.getLayer(nodeInfo.getLayerIndex());

         for (app.graph.NodeCursor nc = targetNodes.nodes(); nc.ok();) {
            app.graph.Node2 block = nc.node();
            referenceLayer.add(block);
            SameLayerLayerer.copyPrecedence(nodeData.getNodeInfo(block), nodeInfo);
            if (ready) {
               // put the block right after or right before the group node
               app.graph.EdgeLabelData layeredNodes = referenceLayer.getNodes();
               layeredNodes.remove(block);
               // Forward leaves are inserted right after the neighbor and backward ones right
               // before it. With [a, g, b] and forward [x, y], x gives [a, g, x, b] and then y
               // gives [a, g, y, x, b], so forward order reverses while backward order is kept.
               final int nodeIndex = layeredNodes.indexOf(node);
               if (top) {
                  layeredNodes.add(nodeIndex + 1, block);
               } else {
                  layeredNodes.add(nodeIndex, block);
               }
               referenceLayer.setNodes(layeredNodes);
               layerListener.layerChanged(env, block.edges().edge());
            }
            nc.next();
         }
      }

      void applyAll(app.geometry.Environment env) {
         propagateLayers(env, true);
         propagateLayers(env, false);
      }

      void applyOrder(app.geometry.Environment env, LayeredGraph graph, LayerListener layerListener) {
         reorderNodes(env, graph, layerListener, true);
         reorderNodes(env, graph, layerListener, false);
      }

      /**
       * Runs only when exactly one same-layer side has leaves and the neighbor has edges. It moves
       * unfixed leaves to the empty side, weighing the leaf count against the neighbor's edges
       * above and below.
       */
      void balanceSides() {
         if (backwardNodes.isEmpty() && forwardNodes.isEmpty()) {
            return;
         }
         if (!backwardNodes.isEmpty() && !forwardNodes.isEmpty()) {
            return;
         }
         if (nodeInfo.getEdgeCount() == 0) {
            return;
         }

         // Each count starts with the leaf count of the opposite list; the edge loop then adds the
         // neighbor's lower-level neighbors to forwardCount and higher-level ones to
         // backwardCount.
         int forwardCount = backwardNodes.size();
         int backwardCount = forwardNodes.size();
         boolean isUpperAvailable = false;
         boolean isLowerAvailable = false;

         int blockLayerIndex = nodeInfo.level();
         // count the neighbors above and below the group node
         for (app.graph.ChainNode cn = nodeInfo.getFirstEdgeCell(); cn != null; cn = cn.next()) {
            app.graph.Node2 neighbor = ((app.graph.Edge) cn.getValue()).opposite(node);
            int layerIndex = nodeData.getNodeInfo(neighbor).level();
            if (layerIndex > blockLayerIndex) {
               backwardCount++;
            } else {
               forwardCount++;
            }
            // A neighbor exactly one level below sets isLowerAvailable, and one exactly one level
            // above sets isUpperAvailable.
            if (layerIndex - blockLayerIndex == 1) {
               isLowerAvailable = true;
            }
            else if (blockLayerIndex - layerIndex == 1) {
               isUpperAvailable = true;
            }
         }
         if (backwardNodes.isEmpty()) {
            app.graph.LinkedChain linkToMove = null;
            for (app.graph.ChainNode cn = forwardNodes.firstCell(); cn != null; cn = cn.next()) {
               if (!isFixed((app.graph.Node2) cn.getValue())) {
                  if (linkToMove == null) {
                     linkToMove = new app.graph.LinkedChain();
                  }
                  linkToMove.add(cn);
               }
            }

            // All forward leaves are fixed, so nothing can move.
            if (linkToMove == null) {
               return;
            }
            // With a direct neighbor below but none above, one unfixed leaf is moved to backward
            // first.
            if (!isUpperAvailable && isLowerAvailable) {
               app.graph.ChainNode block = (app.graph.ChainNode) linkToMove.remove(0);
               backwardNodes.add(block.getValue());
               forwardCount++;
               forwardNodes.removeCell(block);
               backwardCount--;
            }

            // Example: four unfixed forward leaves, one neighbor above and one below give
            // forwardCount 1 and backwardCount 5. Since 2 < 5, (5 + 1 - 1) / 2 = 2 leaves move,
            // which leaves both counts at 3.
            if ((forwardCount + 1) < backwardCount) {
               int toBeMoved = (backwardCount + 1 - forwardCount) / 2;
               for (int i = 0; i < toBeMoved && linkToMove.size() > 0; i++) {
                  app.graph.ChainNode block = (app.graph.ChainNode) linkToMove.remove(0);
                  backwardNodes.add(block.getValue());
                  forwardCount++;
                  forwardNodes.removeCell(block);
                  backwardCount--;
               }
            }
            return;
         }

         // Mirror of the case above: unfixed backward leaves move to forward, first when only a
         // direct upper neighbor exists and then until the counts are near even.
         if (forwardNodes.isEmpty()) {
            app.graph.LinkedChain linkToMove = null;
            for (app.graph.ChainNode cn = backwardNodes.firstCell(); cn != null; cn = cn.next()) {
               if (!isFixed((app.graph.Node2) cn.getValue())) {
                  if (linkToMove == null) {
                     linkToMove = new app.graph.LinkedChain();
                  }
                  linkToMove.add(cn);
               }
            }

            if (linkToMove == null) {
               return;
            }
            if (!isLowerAvailable && isUpperAvailable) {
               app.graph.ChainNode block = (app.graph.ChainNode) linkToMove.remove(0);
               forwardNodes.add(block.getValue());
               backwardCount++;
               backwardNodes.removeCell(block);
               forwardCount--;
            }
            if ((backwardCount + 1) < forwardCount) {
               int toBeMoved = (forwardCount + 1 - backwardCount) / 2;
               for (int i = 0; i < toBeMoved && linkToMove.size() > 0; i++) {
                  app.graph.ChainNode block = (app.graph.ChainNode) linkToMove.remove(0);
                  forwardNodes.add(block.getValue());
                  backwardCount++;
                  backwardNodes.removeCell(block);
                  forwardCount--;
               }
            }
            return;
         }
      }

      /**
       * Null fixedNodes means no leaf of this group was fixed.
       */
      boolean isFixed(app.graph.Node2 m) {
         return fixedNodes != null && fixedNodes.getBool(m);
      }

      void fixNode(app.graph.Node2 m) {
         if (fixedNodes == null) {
            fixedNodes = app.util.Factory.createMap();
         }
         fixedNodes.setBool(m, true);
      }
   }
}
