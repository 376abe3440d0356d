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

   private b.i.w tracker;
   private final EdgeReverser edgeReverser;
   private final Link nodeData;
   private final LayerUpdater layerUpdater;
   private b.c.s reversedEdges;
   private b.c.e sinkNodes;                // keys flagged by the head/tail data of the sequence constraints
   private b.c.e nodeStates;               // constraint state per candidate key
   private boolean hasCandidates;
   private b.c.r multiBlocks;
   private b.c.p blockMap;
   private b.c.t blockOrder;               // neighbors in the order their first candidate was found
   private boolean hasForwardHint;         // set when a port constraint has side 2
   private boolean hasBackHint;            // set when a port constraint has side -2
   private b.c.f sameLayerFilter;          // configurable filter for same-layer eligible edges

   SameLayerLayerer(
         EdgeReverser edgeReverser,
         LayerUpdater layerUpdater,
         Link nodeData,
         b.f.s env) {
      // When the filter is null, every edge counts as eligible in isEligible.
      this.sameLayerFilter = env.d("y.layout.hierarchic.incremental.UndirectedLayerer.SAME_LAYER_CANDIDATE_DPKEY");
      this.edgeReverser = edgeReverser;
      this.layerUpdater = layerUpdater;
      this.nodeData = nodeData;
   }

   /**
    * Without route key data nothing is collected, so hasCandidates stays false and assignLayers
    * returns at once.
    */
   void collectBlocks(b.f.s env, b.c.f constraints) {
      b.c.f routeKeyData = env.d(b.f.e.f.v);
      if (routeKeyData == null) {
         return;
      }

      b.f.d.g groups = new b.f.d.g(env);
      b.c.t nodes = new b.c.t();

      // degree-one nodes outside of groups whose edge has zero weight
      for (b.c.o nc = env.M(); nc.w();) {
         b.c.x node = nc.v();
         int deg = node.u();
         // The edge is null only at degree zero, and the && chain below never passes a null edge
         // to hasZeroWeight because deg == 1 is checked first.
         b.c.w edge = deg > 0 ? node.D().s() : null;
         if (!groups.e(node) && deg == 1 && hasZeroWeight(edge, routeKeyData)) {
            nodes.add(node);
         }
         nc.x();
      }

      if (!nodes.isEmpty()) {
         b.c.f rankData = env.d(b.f.c.c.b_3);
         b.c.f pathData = env.d(b.f.e.f.B);
         b.c.f spacingData = env.d(b.f.bw.a_2);
         b.c.f bendData = env.d(b.f.b2.a);
         b.c.f inboundBendData = env.d(b.f.b1.q);
         b.c.f opposingNodes = env.d(b.f.b1.r);

         collectNodeStates(env, nodes, spacingData);
         tracker = new b.i.w(env);

         blockMap = b.i.ab.s();
         blockOrder = new b.c.t();
         b.c.t markedNodes = new b.c.t();
         for (b.c.o c = nodes.D(); c.w();) {
            b.c.x source = c.v();
            if (isSameLayerCandidate(source, groups, spacingData, rankData, pathData, constraints, bendData, inboundBendData, opposingNodes)) {
               markedNodes.add(source);
               b.c.x target = source.G().v();
               b.c.t blocks = (b.c.t) blockMap.get(target);
               if (blocks == null) {
                  blocks = new b.c.t();
                  blockMap.a(target, blocks);
                  // Each neighbor is recorded once, when its first candidate is found, and
                  // assignLayers walks this list rather than the map.
                  blockOrder.add(target);
               }
               blocks.add(source);
               hasCandidates = true;
            }
            c.x();
         }
         tracker.a(markedNodes);
      }
      groups.w();
      // sinkNodes is only read by violatesOrder during candidate selection, so it is dropped once
      // selection is done. nodeStates is kept because createLayerGroup still reads it.
      sinkNodes = null;
   }

   /**
    * The node counts as fixed when any label of its edge has a model that reports E() or F(). A
    * null label array means free.
    */
   private boolean isFreeToMove(b.f.s env, LayoutSettings layoutSettings, b.c.x node) {
      tracker.a(node, true);
      b.f.bj[] labels = layoutSettings.labelsFor(env, node.D().s(), true);
      tracker.a(node);

      if (labels != null) {
         for (int i = 0; i < labels.length; i++) {
            b.f.bj label = labels[i];
            b.f.b6 model = label.y();
            if (model.E() || model.F()) {
               return false;
            }
         }
      }
      return true;
   }

   private void collectNodeStates(b.f.s env, b.c.t candidates, b.c.f spacingData) {
      b.c.f constraints = env.d(EdgeEditor.KEY);
      b.c.f groupConstraints = env.d(NodeKeys.GROUP_KEY);

      if (constraints == null && groupConstraints == null) {
         return;
      }
      // Entries exist only for candidate keys, so lookups for any other key return null and add no
      // constraint.
      nodeStates = b.i.ab.u();
      for (b.c.o nc = candidates.D(); nc.w();) {
         b.c.x m = nc.v();
         Object key = resolveKey(m, spacingData);
         nodeStates.a(key, new NodeInfo());
         nc.x();
      }

      if (constraints != null) {
         b.c.f edgeConstraints = (b.c.f) constraints.get(env);
         if (edgeConstraints != null) {
            for (b.c.o nc = env.M(); nc.w();) {
               b.c.x n = nc.v();
               Object key = resolveKey(n, spacingData);
               b.c.r features = (b.c.r) edgeConstraints.get(key);
               if (features != null) {
                  b.c.q edgeCursor = features.z();
                  while (edgeCursor.w()) {
                     EdgeFeature properties = (EdgeFeature) edgeCursor.B();
                     if (properties instanceof PortConstraint) {
                        PortConstraint pc = (PortConstraint) properties;
                        Object partner = pc.partner();
                        NodeInfo info = (NodeInfo) nodeStates.get(key);
                        NodeInfo secondInfo = (NodeInfo) nodeStates.get(partner);
                        // The direction hints are set even when neither end is a candidate.
                        if (pc.side() == 2) {
                           hasForwardHint = true;
                        }
                        if (pc.side() == -2) {
                           hasBackHint = true;
                        }

                        if (info != null || secondInfo != null) {
                           // A nonzero side marks both ends, which later rejects them in
                           // violatesReverseOrder. Side 0 records each end as a predecessor of the
                           // other.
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
                                 secondInfo.addPredecessor(n);
                              }
                           }
                        }
                     }
                     edgeCursor.x();
                  }
               }
               nc.x();
            }
         }
      }

      if (groupConstraints != null) {
         b.c.i settings = (b.c.i) groupConstraints.get(env);
         if (settings != null) {
            Map id2nodeMap = (Map) settings.d(SequenceConstraintKeys.id2NodeKey).get(null);
            b.c.f headTailData = settings.d(SequenceConstraintKeys.headTailKey);
            Map node2idMap = new HashMap();
            for (b.c.o nc = env.M(); nc.w();) {
               Object key = resolveKey(nc.v(), spacingData);
               // Maps the id of each node's key back to that key. The settings edges are then
               // translated through this map.
               node2idMap.put(id2nodeMap.get(key), key);
               nc.x();
            }

            Object sourceKey;
            Object targetKey;

            for (b.c.g ec = settings.N(); ec.w();) {
               b.c.w edge = ec.s();
               sourceKey = node2idMap.get(edge.w());
               targetKey = node2idMap.get(edge.x());
               // For an edge from A to B, A gets B as a right neighbor and B gets A as a left
               // neighbor.
               NodeInfo info1 = (NodeInfo) nodeStates.get(sourceKey);
               if (info1 != null) {
                  info1.addNeighbor(targetKey, false);
               }
               NodeInfo info2 = (NodeInfo) nodeStates.get(targetKey);
               if (info2 != null) {
                  info2.addNeighbor(sourceKey, true);
               }
               ec.x();
            }

            if (headTailData != null) {
               for (b.c.o nc = settings.M(); nc.w();) {
                  b.c.x n = nc.v();
                  Object data = headTailData.get(n);
                  if (Boolean.TRUE.equals(data)) {
                     if (sinkNodes == null) {
                        sinkNodes = b.i.ab.u();
                     }
                     sinkNodes.a(node2idMap.get(n), true);
                  } else if (Boolean.FALSE.equals(data)) {
                     if (sinkNodes == null) {
                        sinkNodes = b.i.ab.u();
                     }
                     sinkNodes.a(node2idMap.get(n), true);
                  }
                  nc.x();
               }
            }
         }
      }
   }

   private boolean isSameLayerCandidate(
         b.c.x node,
         b.f.d.g groups,
         b.c.f spacingMap,
         b.c.f rankMap,
         b.c.f routeKeyData,
         b.c.f constraints,
         b.c.f inboundBendData,
         b.c.f outboundBendData,
         b.c.f neighborMap) {
      b.c.w edge = node.D().s();
      b.c.x group = edge.a(node);

      // The neighbor must have more than one edge. Two degree-one nodes joined by a single edge
      // stay where they are.
      if (group.u() == 1) {
         return false;
      }

      if (groups.e(group) ||
            groups.b(node) != groups.b(group) ||
            hasOpposingPorts(edge) ||
            hasPortConstraints(edge)) {
         return false;
      }
      if (constraints != null) {
         Config.PathEntry entry = (Config.PathEntry) constraints.get(node);
         // When path data is present, a node without an entry, or with an entry whose type is not
         // 0, is rejected.
         if (entry == null || entry.type != 0) {
            return false;
         }
      }
      if (hasBends(edge, outboundBendData) ||
            hasBends(edge, neighborMap) ||
            hasSpacing(node, inboundBendData) ||
            hasDifferentValue(node, group, rankMap) ||
            violatesLayerRank(node, group, routeKeyData) ||
            violatesReverseOrder(node, group, spacingMap) ||
            violatesOrder(node, group, spacingMap)) {
         return false;
      }
      return true;
   }

   private boolean hasOpposingPorts(b.c.w e) {
      NodeData data = nodeData.dataOf(e);
      b.f.b3 sInfo = data.sourceInfo();
      b.f.b3 tInfo = data.targetInfo();

      if (sInfo != null && tInfo != null) {
         if ((sInfo.u() && tInfo.u()) || (sInfo.v() && tInfo.v())) {
            return true;
         }
      }
      return false;
   }

   private boolean violatesOrder(b.c.x source, b.c.x target, b.c.f spacingMap) {
      if (nodeStates != null) {
         Object s = resolveKey(source, spacingMap);
         NodeInfo info = (NodeInfo) nodeStates.get(s);

         if (info != null) {
            Object t = resolveKey(target, spacingMap);
            // A sink flag on either end rejects the move.
            if (sinkNodes != null && (sinkNodes.d(t) || sinkNodes.d(s))) {
               return true;
            }

            b.c.r leftNodes = info.getLeftNodes();
            if (leftNodes != null) {
               for (b.c.q cursor = leftNodes.z(); cursor.w();) {
                  Object neighbor = cursor.B();

                  // Keys are compared by identity. Any left or right sequence neighbor other than
                  // the target rejects the move, so it passes only when all of them are the
                  // target.
                  if (neighbor != t) {
                     return true;
                  }
                  cursor.x();
               }
            }

            b.c.r rightNodes = info.getRightNodes();
            if (rightNodes != null) {
               for (b.c.q cursor = rightNodes.z(); cursor.w();) {
                  Object neighbor = cursor.B();

                  if (neighbor != t) {
                     return true;
                  }
                  cursor.x();
               }
            }
         }
      }
      return false;
   }

   private boolean violatesReverseOrder(b.c.x source, b.c.x target, b.c.f spacingMap) {
      if (nodeStates != null) {
         Object s = resolveKey(source, spacingMap);
         NodeInfo info = (NodeInfo) nodeStates.get(s);

         if (info != null) {
            if (info.isMarked) {
               return true;
            }

            Object t = resolveKey(target, spacingMap);

            b.c.r predecessors = info.getPredecessors();
            if (predecessors != null) {
               for (b.c.q cursor = predecessors.z(); cursor.w();) {
                  Object neighbor = cursor.B();

                  // Every recorded predecessor must be the target key itself, compared by
                  // identity.
                  if (t != neighbor) {
                     return true;
                  }
                  cursor.x();
               }
            }
         }
      }
      return false;
   }

   private boolean hasPortConstraints(b.c.w e) {
      NodeData edgeData = nodeData.dataOf(e);

      return !(edgeData.leftPort() == null && edgeData.rightPort() == null && edgeData.topPort() == null && edgeData.bottomPort() == null);
   }

   /**
    * A rank on the source requires an equal rank on the target. A missing target rank rejects, and
    * a missing source rank never rejects.
    */
   private static boolean violatesLayerRank(b.c.x source, b.c.x target, b.c.f rankData) {
      if (rankData != null) {
         Rank rank1 = (Rank) rankData.get(source);
         Rank rank2 = (Rank) rankData.get(target);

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
    * Only a value on the first node matters. The values are compared by identity, so equal but
    * distinct objects count as different.
    */
   private static boolean hasDifferentValue(b.c.x a, b.c.x b, b.c.f data) {
      if (data != null) {
         Object u = data.get(a);
         Object v = data.get(b);

         if (u != null) {
            return u != v;
         }
      }
      return false;
   }

   private static boolean hasZeroWeight(b.c.w e, b.c.f weightData) {
      // This is an exact comparison, so any nonzero weight, however small, excludes the node.
      return weightData.c(e) == 0.0;
   }

   private static boolean hasBends(b.c.w e, b.c.f bendData) {
      // No entry and an empty collection both count as no bends.
      return bendData != null && bendData.get(e) != null && !((Collection) bendData.get(e)).isEmpty();
   }

   private static boolean hasSpacing(b.c.x node, b.c.f spacingData) {
      return spacingData != null && spacingData.get(node) != null && ((b.f.b2) spacingData.get(node)).s() > 0;
   }

   void assignLayers(b.f.s env, LayeredGraph graph) {
      if (!hasCandidates) {
         return;
      }
      b.c.r groups = new b.c.r();
      multiBlocks = new b.c.r();

      b.c.f spacingData = env.d(b.f.bw.a_2);
      LayoutSettings layoutSettings = LayoutSettings.of((b.c.i) env);
      boolean createBottomLayer = false;
      boolean createTopLayer = false;

      for (b.c.o nc = blockOrder.D(); nc.w();) {
         b.c.x group = nc.v();
         b.c.t blocks = (b.c.t) blockMap.get(group);
         if (blocks != null) {
            LayerGroup currentGroup = createLayerGroup(env, graph, layoutSettings, spacingData, group, blocks);

            Layer groupLayer = graph.layerAt(currentGroup.nodeInfo.layerIndex());
            currentGroup.linkToLayers(graph, groupLayer);

            // Bottom nodes are placed into the top link, so a group with bottom nodes but no top
            // link needs a new top layer. Top nodes with no bottom link need a new bottom layer.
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
         nc.x();
      }

      Layer topLayer = null;
      if (createTopLayer) {
         topLayer = graph.createLayer((byte) 0, 0);
      }

      Layer bottomLayer = null;
      if (createBottomLayer) {
         // The top layer is created first, so layerCount() already includes it and the bottom
         // layer is appended after every existing layer.
         bottomLayer = graph.createLayer((byte) 0, graph.layerCount());
      }

      // groups without a neighboring layer use the newly created ones
      if (createTopLayer || createBottomLayer) {
         for (b.c.q layerGroupCursor = groups.z(); layerGroupCursor.w();) {
            LayerGroup layerGroup = (LayerGroup) layerGroupCursor.B();
            if (layerGroup != null) {
               if (layerGroup.topLink == null) {
                  layerGroup.topLink = topLayer;
               }
               if (layerGroup.bottomLink == null) {
                  layerGroup.bottomLink = bottomLayer;
               }
            }
            layerGroupCursor.x();
         }
      }

      // Every group is propagated into the linked layers before any group is ordered within its
      // own layer.
      for (b.c.q layerGroupCursor = groups.z(); layerGroupCursor.w();) {
         LayerGroup layerGroup = (LayerGroup) layerGroupCursor.B();
         layerGroup.applyAll(env);
         layerGroupCursor.x();
      }

      // groups that are not ready are placed without a listener
      for (b.c.q cursor = groups.z(); cursor.w();) {
         LayerGroup lg = (LayerGroup) cursor.B();
         if (!lg.ready) {
            lg.applyOrder(env, graph, null);
         }
         cursor.x();
      }

      // update runs before finish, both here and in applyLayerOrder.
      layerUpdater.update(graph);
      layerUpdater.finish(graph);
   }

   void applyLayerOrder(b.f.s env, LayeredGraph graph, LayerListener listener) {
      // Only ready groups are handled here, and their sides are balanced before they are ordered.
      if (hasCandidates && !multiBlocks.isEmpty()) {
         for (b.c.q cursor = multiBlocks.z(); cursor.w();) {
            LayerGroup group = (LayerGroup) cursor.B();
            group.balanceSides();
            group.applyOrder(env, graph, listener);
            cursor.x();
         }
         layerUpdater.update(graph);
         layerUpdater.finish(graph);
      }
   }

   private boolean isEligible(b.c.w edge) {
      return sameLayerFilter == null || sameLayerFilter.d(edge);
   }

   private LayerGroup createLayerGroup(b.f.s env, LayeredGraph graph, LayoutSettings layoutSettings, b.c.f spacingData, b.c.x group, b.c.t blocks) {
      LayerGroup lgc = new LayerGroup(group, graph);
      int groupLayerIndex = lgc.nodeInfo.layerIndex();
      // The hints only count when the group node sits in the last layer (back hint) or in layer 0
      // (forward hint).
      boolean hasFwdLayerer = hasBackHint && groupLayerIndex == graph.layerCount() - 1;
      boolean hasBackLayerer = hasForwardHint && groupLayerIndex == 0;

      // nodes that were placed by a constraint in the first pass
      HashSet prioritySet = new HashSet();
      for (b.c.o nc = blocks.D(); nc.w();) {
         b.c.x node = nc.v();
         tracker.a(node, true);

         b.c.w edge = node.D().s();

         NodeInfo ni = nodeStates != null ? (NodeInfo) nodeStates.get(resolveKey(node, spacingData)) : null;
         boolean isEligible = isEligible(edge);

         if (hasCompanionIn(group, spacingData, ni)) {
            // A node whose predecessor is the group node alternates between the two sides. Ties go
            // forward, so the first such node is forward, the second backward and the third
            // forward.
            if (lgc.backwardNodes.size() < lgc.forwardNodes.size()) {
               lgc.backwardNodes.add(node);
            } else {
               lgc.forwardNodes.add(node);
            }
            prioritySet.add(node);
         } else if (isEligible && hasPredecessorIn(group, spacingData, ni)) {
            lgc.backwardNodes.add(node);
            prioritySet.add(node);
            lgc.fixNode(node);
         } else if (isEligible && hasSuccessorIn(group, spacingData, ni)) {
            lgc.forwardNodes.add(node);
            prioritySet.add(node);
            lgc.fixNode(node);
         } else if (assignToGroup(node, lgc, hasBackLayerer, hasFwdLayerer, isEligible)) {
            prioritySet.add(node);
         }
         tracker.a(node);
         nc.x();
      }

      // This second pass only handles nodes the first pass did not place. Eligible nodes fill an
      // empty forward side first, then an empty backward side. Other nodes follow the layerer
      // hints, and without hints they go to the smaller of top and bottom, with ties going to top.
      for (b.c.o nc = blocks.D(); nc.w();) {
         b.c.x node = nc.v();
         if (!prioritySet.contains(node)) {
            tracker.a(node, true);
            b.c.w edge = node.D().s();
            tracker.a(node);
            boolean isEligible = isEligible(edge);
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
               if (lgc.topNodes.size() > lgc.bottomNodes.size()) {
                  lgc.bottomNodes.add(node);
               } else {
                  lgc.topNodes.add(node);
               }
            }
         }
         nc.x();
      }

      // the group is ready only if all same-layer nodes can move freely
      lgc.ready = true;
      for (b.c.o cursor = lgc.backwardNodes.D(); cursor.w();) {
         b.c.x node = cursor.v();
         if (!isFreeToMove(env, layoutSettings, node)) {
            lgc.ready = false;
            break;
         }
         cursor.x();
      }

      if (lgc.ready) {
         for (b.c.o cursor = lgc.forwardNodes.D(); cursor.w();) {
            b.c.x node = cursor.v();
            if (!isFreeToMove(env, layoutSettings, node)) {
               lgc.ready = false;
               break;
            }
            cursor.x();
         }
      }
      return lgc;
   }

   private boolean assignToGroup(b.c.x node, LayerGroup group, boolean hasBackLayerer, boolean hasFwdLayerer, boolean isEligible) {
      b.c.w edge = node.D().s();
      NodeData data = nodeData.dataOf(edge);
      // Whichever end the node sits on, sourceInfo always ends up as the info of the node's own
      // end and targetInfo as the info of the neighbor's end. Infos whose y() is true count as
      // absent.
      b.f.b3 targetInfo = edge.w() == node ? data.targetInfo() : data.sourceInfo();
      b.f.b3 sourceInfo = edge.w() == node ? data.sourceInfo() : data.targetInfo();

      boolean hasTarget = targetInfo != null && !targetInfo.y();
      boolean hasSource = sourceInfo != null && !sourceInfo.y();
      if (!hasTarget && !hasSource) {
         return false;
      }

      if (!hasTarget) {
         // A node whose edge fails the filter is refused when its info reports x() or w().
         if (!isEligible && (sourceInfo.x() || sourceInfo.w())) {
            return false;
         }
         if (sourceInfo.u() && !hasBackLayerer) {
            group.bottomNodes.add(node);
            return true;
         } else if (sourceInfo.v() && !hasFwdLayerer) {
            group.topNodes.add(node);
            return true;
         } else if (sourceInfo.w()) {
            group.forwardNodes.add(node);
            group.fixNode(node);
            return true;
         }
         group.backwardNodes.add(node);
         group.fixNode(node);
         return true;
      }

      if (!hasSource) {
         if (!isEligible && (targetInfo.x() || targetInfo.w())) {
            return false;
         }
         if (targetInfo.u() && !hasFwdLayerer) {
            group.topNodes.add(node);
            return true;
         } else if (targetInfo.v() && !hasBackLayerer) {
            group.bottomNodes.add(node);
            return true;
         } else if (targetInfo.w()) {
            group.backwardNodes.add(node);
            group.fixNode(node);
            return true;
         }
         group.forwardNodes.add(node);
         group.fixNode(node);
         return true;
      }

      if ((targetInfo.x() && sourceInfo.x()) || (targetInfo.w() && sourceInfo.w())) {
         if (hasBackLayerer) {
            group.topNodes.add(node);
            return true;
         }
         if (hasFwdLayerer) {
            group.bottomNodes.add(node);
            return true;
         }

         // Ties go to top.
         if (group.bottomNodes.size() < group.topNodes.size()) {
            group.bottomNodes.add(node);
            return true;
         } else {
            group.topNodes.add(node);
            return true;
         }
      } else if (!hasFwdLayerer && ((targetInfo.u() && !sourceInfo.u()) || (targetInfo.x() && sourceInfo.v()) || (targetInfo.w() && sourceInfo.v()))) {
         group.topNodes.add(node);
         return true;
      } else if (!hasBackLayerer && ((targetInfo.v() && !sourceInfo.v()) || (targetInfo.x() && sourceInfo.u()) || (targetInfo.w() && sourceInfo.u()))) {
         group.bottomNodes.add(node);
         return true;
      } else if (isEligible && targetInfo.x() && sourceInfo.w()) {
         group.forwardNodes.add(node);
         group.fixNode(node);
         return true;
      } else if (isEligible && targetInfo.w() && sourceInfo.x()) {
         group.backwardNodes.add(node);
         group.fixNode(node);
         return true;
      }
      return false;
   }

   private boolean hasCompanionIn(b.c.x node, b.c.f spacingData, NodeInfo info) {
      if (info != null && info.predecessors != null) {
         Object preNode = resolveKey(node, spacingData);
         for (b.c.q cursor = info.predecessors.z(); cursor.w();) {
            Object neighbor = cursor.B();
            if (neighbor.equals(preNode)) {
               return true;
            }
            cursor.x();
         }
      }
      return false;
   }

   private boolean hasPredecessorIn(b.c.x node, b.c.f spacingData, NodeInfo info) {
      if (info != null && info.hasRight(resolveKey(node, spacingData))) {
         return true;
      }
      return false;
   }

   private boolean hasSuccessorIn(b.c.x node, b.c.f spacingData, NodeInfo info) {
      if (info != null && info.hasLeft(resolveKey(node, spacingData))) {
         return true;
      }
      return false;
   }

   void reverseEdges(b.f.s env) {
      if (reversedEdges != null) {
         // Each recorded edge is passed to the reverser once more, in the order it was recorded.
         for (b.c.g eit = reversedEdges.D(); eit.w();) {
            edgeReverser.reverse(env, nodeData, eit.s());
            eit.x();
         }
      }
   }

   private static void copyPrecedence(BeanMapper target, BeanMapper source) {
      // The box is copied only when the target has none and the target is a BoxInfo. An existing
      // box is never replaced.
      if (source.box() != null && target.box() == null) {
         if (target instanceof Config.BoxInfo) {
            ((Config.BoxInfo) target).setBox(source.box());
         }
      }
   }

   /**
    * Uses the node's value in the map when there is one, and otherwise the node itself. Nodes that
    * map to the same value share one key.
    */
   private static Object resolveKey(b.c.x node, b.c.f dataMap) {
      return dataMap != null && dataMap.get(node) != null ? dataMap.get(node) : node;
   }


//-------------- INNER CLASSES -----------------
   private static class NodeInfo {
      private boolean isMarked;
      private b.c.r predecessors;
      private b.c.r leftNodes;
      private b.c.r rightNodes;

      /**
       * The lists are created lazily, so the getters return null until something is added, and
       * hasLeft and hasRight treat null as empty.
       */
      void addPredecessor(Object node) {
         if (predecessors == null) {
            predecessors = new b.c.r();
         }
         predecessors.add(node);
      }

      b.c.r getPredecessors() {
         return predecessors;
      }

      void addNeighbor(Object node, boolean isLeftNeighbor) {
         if (isLeftNeighbor) {
           if (leftNodes == null) {
              leftNodes = new b.c.r();
           }
           leftNodes.add(node);
           return;
         }
         if (rightNodes == null) {
            rightNodes = new b.c.r();
         }
         rightNodes.add(node);
      }

      b.c.r getLeftNodes() {
         return leftNodes;
      }

      b.c.r getRightNodes() {
         return rightNodes;
      }

      boolean hasLeft(Object node) {
         return leftNodes != null && leftNodes.contains(node);
      }

      boolean hasRight(Object node) {
         return rightNodes != null && rightNodes.contains(node);
      }
   }

   private class LayerGroup {
      private final b.c.x node;
      private final BeanMapper nodeInfo;
      private final b.c.t forwardNodes = new b.c.t();
      private final b.c.t backwardNodes = new b.c.t();
      private final b.c.t topNodes = new b.c.t();
      private final b.c.t bottomNodes = new b.c.t();
      private Layer topLink;
      private Layer bottomLink;
      private boolean ready;
      private b.c.p fixedNodes;

      private LayerGroup(b.c.x node, LayeredGraph graph) {
         this.node = node;
         nodeInfo = nodeData.infoOf(node);
      }

      private void linkToLayers(LayeredGraph graph, Layer layer) {
         if (!bottomNodes.isEmpty() || !topNodes.isEmpty()) {
            // With a single layer there are no neighboring layers, so both links stay null and
            // assignLayers creates them.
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

      private Layer findPrevLayerNode(LayeredGraph graph, int fromLayerIndex) {
         for (int i = fromLayerIndex - 1; i >= 0; i--) {
            Layer layer = graph.layerAt(i);
            // Only layers of type 0 can be linked, and other layers are skipped.
            if (layer.type() == 0) {
               return layer;
            }
         }
         return null;
      }

      private Layer findNextLayerNode(LayeredGraph graph, int fromLayerIndex) {
         for (int i = fromLayerIndex + 1; i < graph.layerCount(); i++) {
            Layer layer = graph.layerAt(i);
            if (layer.type() == 0) {
               return layer;
            }
         }
         return null;
      }

      private void propagateLayers(b.f.s env, boolean top) {
         b.c.t targetNodes = top ? topNodes : bottomNodes;
         if (targetNodes.isEmpty()) {
            return;
         }
         tracker.a(targetNodes, true);
         // Top nodes go into the bottom link and bottom nodes into the top link. A non-empty list
         // always has its link here, because assignLayers creates the missing layer for every
         // group whose link is still null.
         Layer referenceLayer = top ? bottomLink : topLink;

         for (b.c.o nc = targetNodes.D(); nc.w();) {
            b.c.x block = nc.v();
            referenceLayer.add(block);
            SameLayerLayerer.copyPrecedence(nodeData.infoOf(block), nodeInfo);
            b.c.w targetEdge = block.D().s();
            // edges that now point upwards are reversed
            if (nodeData.infoOf(targetEdge.w()).layerIndex() > nodeData.infoOf(targetEdge.x()).layerIndex()) {
               edgeReverser.reverse(env, nodeData, targetEdge);
               if (reversedEdges == null) {
                  reversedEdges = new b.c.s();
               }
               reversedEdges.add(targetEdge);
            }
            nc.x();
         }
      }

      private void reorderNodes(b.f.s env, LayeredGraph graph, LayerListener layerListener, boolean top) {
         b.c.t targetNodes = top ? forwardNodes : backwardNodes;
         if (targetNodes.isEmpty()) {
            return;
         }
         tracker.a(targetNodes, true);
         Layer referenceLayer = graph.layerAt(nodeInfo.layerIndex());

         for (b.c.o nc = targetNodes.D(); nc.w();) {
            b.c.x block = nc.v();
            referenceLayer.add(block);
            SameLayerLayerer.copyPrecedence(nodeData.infoOf(block), nodeInfo);
            if (ready) {
               // put the block right after or right before the group node
               b.c.t layeredNodes = referenceLayer.nodes();
               // The block is removed before looking up the group node, so the index is not
               // shifted by the block's old position. Forward nodes go right after the group node
               // and backward nodes right before it.
               layeredNodes.remove(block);
               final int nodeIndex = layeredNodes.indexOf(node);
               if (top) {
                  layeredNodes.add(nodeIndex + 1, block);
               } else {
                  layeredNodes.add(nodeIndex, block);
               }
               referenceLayer.setNodes(layeredNodes);
               // The listener is only called for ready groups, which are the ones applyLayerOrder
               // passes a listener for.
               layerListener.layerChanged(env, block.D().s());
            }
            nc.x();
         }
      }

      void applyAll(b.f.s env) {
         propagateLayers(env, true);
         propagateLayers(env, false);
      }

      void applyOrder(b.f.s env, LayeredGraph graph, LayerListener layerListener) {
         reorderNodes(env, graph, layerListener, true);
         reorderNodes(env, graph, layerListener, false);
      }

      void balanceSides() {
         // Balancing only runs when exactly one side has nodes and the group node has ports.
         // Otherwise the sides stay as createLayerGroup filled them.
         if (backwardNodes.isEmpty() && forwardNodes.isEmpty()) {
            return;
         }
         if (!backwardNodes.isEmpty() && !forwardNodes.isEmpty()) {
            return;
         }
         if (nodeInfo.portCount() == 0) {
            return;
         }

         int forwardCount = backwardNodes.size();
         int backwardCount = forwardNodes.size();
         boolean isUpperAvailable = false;
         boolean isLowerAvailable = false;

         int blockLayerIndex = nodeInfo.level();
         // count the neighbors above and below the group node
         for (b.c.n cn = nodeInfo.edges(); cn != null; cn = cn.s()) {
            b.c.x neighbor = ((b.c.w) cn.u()).a(node);
            int layerIndex = nodeData.infoOf(neighbor).level();
            if (layerIndex > blockLayerIndex) {
               backwardCount++;
            } else {
               forwardCount++;
            }
            if (layerIndex - blockLayerIndex == 1) {
               isLowerAvailable = true;
            }
            else if (blockLayerIndex - layerIndex == 1) {
               isUpperAvailable = true;
            }
         }
         if (backwardNodes.isEmpty()) {
            b.c.r linkToMove = null;
            for (b.c.n cn = forwardNodes.x(); cn != null; cn = cn.s()) {
               if (!isFixed((b.c.x) cn.u())) {
                  if (linkToMove == null) {
                     linkToMove = new b.c.r();
                  }
                  linkToMove.add(cn);
               }
            }

            if (linkToMove == null) {
               return;
            }
            // When only the lower side has an adjacent neighbor, one unfixed node is moved before
            // the count-based balancing runs.
            if (!isUpperAvailable && isLowerAvailable) {
               b.c.n block = (b.c.n) linkToMove.t();
               backwardNodes.add(block.u());
               forwardCount++;
               forwardNodes.h(block);
               backwardCount--;
            }

            if ((forwardCount + 1) < backwardCount) {
               // Roughly half the difference is moved. For example, 1 against 6 gives (6 + 1 - 1)
               // / 2 = 3 moves, ending at 4 against 3. Fixed nodes are never in linkToMove, so
               // they are never moved.
               int toBeMoved = (backwardCount + 1 - forwardCount) / 2;
               for (int i = 0; i < toBeMoved && linkToMove.size() > 0; i++) {
                  b.c.n block = (b.c.n) linkToMove.t();
                  backwardNodes.add(block.u());
                  forwardCount++;
                  forwardNodes.h(block);
                  backwardCount--;
               }
            }
            return;
         }

         if (forwardNodes.isEmpty()) {
            b.c.r linkToMove = null;
            for (b.c.n cn = backwardNodes.x(); cn != null; cn = cn.s()) {
               if (!isFixed((b.c.x) cn.u())) {
                  if (linkToMove == null) {
                     linkToMove = new b.c.r();
                  }
                  linkToMove.add(cn);
               }
            }

            if (linkToMove == null) {
               return;
            }
            if (!isLowerAvailable && isUpperAvailable) {
               b.c.n block = (b.c.n) linkToMove.t();
               forwardNodes.add(block.u());
               backwardCount++;
               backwardNodes.h(block);
               forwardCount--;
            }
            if ((backwardCount + 1) < forwardCount) {
               int toBeMoved = (forwardCount + 1 - backwardCount) / 2;
               for (int i = 0; i < toBeMoved && linkToMove.size() > 0; i++) {
                  b.c.n block = (b.c.n) linkToMove.t();
                  forwardNodes.add(block.u());
                  backwardCount++;
                  backwardNodes.h(block);
                  forwardCount--;
               }
            }
            return;
         }
      }

      boolean isFixed(b.c.x m) {
         return fixedNodes != null && fixedNodes.d(m);
      }

      /**
       * Nodes fixed here are never moved by balanceSides.
       */
      void fixNode(b.c.x m) {
         if (fixedNodes == null) {
            fixedNodes = b.i.ab.s();
         }
         fixedNodes.a(m, true);
      }
   }
}
