/*
 * Temporarily folds groups of elements into one representative each, so that sequence constraints
 * and the edges of a separate constraint graph refer to the representative, and later undoes this.
 * applyConstraints reads an optional pair for every node of the environment; the pair's first slot
 * lists grouped elements, and each of them is mapped to that node's id. The result goes to
 * copyConstraints, which redirects PortConstraint owners and targets, and to rewireEdges, which
 * creates representative nodes in the graph taken from the environment's settings and hides the
 * element nodes. Each change is recorded in fields, and restoreGraph uses those records to undo
 * it, so it needs a preceding applyConstraints on the same instance.
 */
package app.layout;

import app.geometry.Environment;
import app.geometry.GraphKeys;
import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.EdgeIterator;
import app.graph.EdgeLabelData;
import app.graph.GroupMap;
import app.graph.LinkedChain;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMap2;
import app.graph.Settings;
import app.util.Factory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SequenceConstraintBuilder {
    /**
     * Graph whose id-to-node and head/tail maps are rewritten; it is kept as is when
     * applyConstraints runs with useFirstGraph, and restoreGraph sets it to null.
     */
    private Settings graph;
    /**
     * Maps an element id to its list of PortConstraint; null when the environment supplies no such
     * map, which turns off constraint copying and list cleanup.
     */
    private GroupMap constraintLists;
    /**
     * Nodes created by getOrCreateNode for representative ids; restoreGraph removes them from
     * graph.
     */
    private EdgeLabelData addedNodes;
    /**
     * Copies appended to the lists of ungrouped elements, each paired with the key of that list,
     * so that restoreGraph can take them out again.
     */
    private ArrayList pendingEdges;
    /**
     * Edges of replaced element nodes, hidden in rewireEdges and unhidden in restoreGraph.
     */
    private EdgeAction removedEdges;
    /**
     * Hidden element nodes, kept position by position with removedOrder, which holds the id each
     * node was registered under; restoreGraph pairs them by index to register the ids again.
     */
    private EdgeLabelData removedNodes;
    private ArrayList removedOrder;
    /**
     * Environment nodes whose pair carried a group in the latest applyConstraints; restoreGraph
     * drops their ids from the constraint map and the id map.
     */
    private EdgeLabelData affectedNodes;
    /**
     * Second slot of a node's pair when that slot is an EdgeLabelData; it is served by
     * getMappedNodes.
     */
    private GroupMap nodeToDummy;

    /**
     * Returns null before the first applyConstraints and for nodes whose pair had no EdgeLabelData
     * in its second slot.
     */
    EdgeLabelData getMappedNodes(Node2 node) {
        if (nodeToDummy != null) {
            return (EdgeLabelData) nodeToDummy.get(node);
        }

        return null;
    }

    /**
     * Creates the list lazily, so a key whose list was reset to null gets a fresh empty
     * LinkedChain on its next add.
     */
    private List getConstraintList(Object obj) {
        if (constraintLists.get(obj) == null) {
            constraintLists.set(obj, new LinkedChain());
        }

        return (List) constraintLists.get(obj);
    }

    /**
     * Reuses the node already registered for obj. Otherwise the new node is entered in both maps
     * and in addedNodes, so later edge lookups translate it back to obj and restoreGraph can
     * remove it.
     */
    private Node2 getOrCreateNode(Object obj, Map objToNodeMap, Map nodeToObjMap) {
        if (objToNodeMap.get(obj) != null) {
            return (Node2) objToNodeMap.get(obj);
        } else {
            Node2 newNode = graph.createNode();
            objToNodeMap.put(obj, newNode);
            if (addedNodes == null) {
                addedNodes = new EdgeLabelData();
            }

            addedNodes.add(newNode);
            nodeToObjMap.put(newNode, obj);
            return newNode;
        }
    }

    /**
     * Builds objectNodeMap, which maps each grouped element to the id of the node carrying the
     * group, and newObjects, which lists every ungrouped node id plus every grouped element. Both
     * are handed to copyConstraints and rewireEdges once the cursor is exhausted. Example: a node
     * with id r whose pair is {[a, b], set} maps a and b to r and adds a and b, not r, to
     * newObjects.
     */
    void applyConstraints(Environment env, NodeMap2 constraintPairMap, boolean useFirstGraph) {
        boolean compacting = Config.flag;
        // ids may be null; lookup then falls back to the node object itself as the id.
        NodeMap2 ids = env.getDataProvider(GraphKeys.nodeIdKey);
        constraintLists = getConstraintMap(env);
        if (!useFirstGraph) {
            graph = findGraph(env);
        }

        // Recreated on each call, so restoreGraph only sees the nodes of the latest call.
        affectedNodes = new EdgeLabelData();
        nodeToDummy = Factory.createMap();
        ArrayList newObjects = new ArrayList();
        HashMap objectNodeMap = new HashMap();
        NodeCursor nodeCursor = env.nodes();

        do {
            if (!nodeCursor.ok()) {
                copyConstraints(newObjects, objectNodeMap);
                rewireEdges(newObjects, objectNodeMap);
                return;
            }

            Node2 node = nodeCursor.node();
            Object obj = lookup(node, ids);
            Object constraintPair = constraintPairMap.get(node);
            if (compacting) {
                return;
            }

            // A pair counts as a group only when it is an Object[] whose first slot is an
            // ArrayList; any other value makes the node stand for itself.
            if (constraintPair != null && constraintPair instanceof Object[] && ((Object[]) constraintPair)[0] instanceof ArrayList) {
                affectedNodes.add(node);
                if (((Object[]) constraintPair)[1] instanceof EdgeLabelData) {
                    nodeToDummy.set(node, ((Object[]) constraintPair)[1]);
                }

                ArrayList constraintGroup = (ArrayList) ((Object[]) constraintPair)[0];
                Iterator iterator = constraintGroup.iterator();

                while (iterator.hasNext()) {
                    // Each element points at the representative id; when a later group lists the
                    // same element, HashMap.put overwrites the earlier mapping.
                    objectNodeMap.put(iterator.next(), obj);

                    if (!compacting) {
                        if (!compacting) {
                            continue;
                        }

                        newObjects.addAll(constraintGroup);
                    }
                }

                newObjects.addAll(constraintGroup);
                if (compacting) {
                    break;
                }
            } else {
                newObjects.add(obj);
            }

            nodeCursor.next();
        } while (!compacting);
    }

    /**
     * Undoes applyConstraints in three stages. First it drops the affected nodes' own constraint
     * lists and removes the pending copies. Then it takes the affected ids out of the id-to-node
     * map. Finally it unhides the element nodes and edges and removes the created representative
     * nodes. affectedNodes is dereferenced without a null check, so applyConstraints must have run
     * first; graph and constraintLists end up null.
     */
    void restoreGraph(Environment env) {
        boolean compacting = Config.flag;
        Map map;
        if (!affectedNodes.isEmpty() && constraintLists != null) {
            NodeMap2 ids = env.getDataProvider(GraphKeys.nodeIdKey);
            NodeCursor nodeCursor = affectedNodes.nodes();

            do {
                if (!nodeCursor.ok()) {
                    // Reached once the cursor is exhausted, so the pending copies are removed only
                    // after every affected list has been dropped.
                    if (pendingEdges != null) {
                        Iterator iterator = pendingEdges.iterator();

                        while (iterator.hasNext()) {
                            SequenceConstraintBuilder.PendingEdge pendingEdge = (SequenceConstraintBuilder.PendingEdge) iterator.next();
                            // A key whose list is already gone, for example because it was an
                            // affected node's own list, is skipped.
                            List constraintList = (List) constraintLists.get(pendingEdge.getKey());
                            if (compacting) {
                                break;
                            }

                            if (constraintList != null) {
                                // A pending copy was appended to an ungrouped element's own list.
                                // A list emptied this way is reset to null, the same absent state
                                // that getConstraintList and copyConstraints test for.
                                constraintList.remove(pendingEdge.getConstraint());
                                if (constraintList.isEmpty()) {
                                    constraintLists.set(pendingEdge.getKey(), null);
                                    if (compacting) {
                                        break;
                                    }
                                }
                            }
                        }

                        pendingEdges = null;
                    }
                    break;
                }

                Node2 nodeObj = nodeCursor.node();
                if (compacting) {
                    break;
                }

                if (constraintLists != null) {
                    // An affected node's own list, which copyConstraints filled, is dropped entirely.
                    constraintLists.set(lookup(nodeObj, ids), null);
                }

                nodeCursor.next();
            } while (!compacting);
        }

        // constraintLists is released even when no graph is available.
        constraintLists = null;
        if (affectedNodes.isEmpty() || graph == null) {
            graph = null;
            return;
        }

        // The id map is read from the provider with a null key, the same way rewireEdges reads it.
        map = (Map) graph.getDataProvider(SequenceConstraintKeys.id2NodeKey).get(null);
        NodeCursor nodeCursor2 = affectedNodes.nodes();

        while (true) {
            boolean hasNode = nodeCursor2.ok();
            if (compacting) {
                break;
            }

            if (hasNode && graph != null) {
                // Only representative ids are removed here; the nodes created for them are removed
                // further down.
                map.remove(lookup(nodeCursor2.node(), env.getDataProvider(GraphKeys.nodeIdKey)));
                nodeCursor2.next();
                if (!compacting) {
                    continue;
                }
            }
            break;
        }

        if (addedNodes != null) {
            if (removedNodes != null) {
                // index advances with the cursor, so each node is paired with the id recorded when
                // it was hidden.
                int index = 0;
                NodeCursor nodeCursor3 = removedNodes.nodes();

                // put the hidden nodes back under their former ids
                while (nodeCursor3.ok()) {
                    Node2 node = nodeCursor3.node();
                    graph.unhideNode(node);
                    map.put(removedOrder.get(index), node);
                    nodeCursor3.next();
                    index++;
                    if (compacting) {
                        break;
                    }
                }

                removedNodes = null;
            }

            // Edges are unhidden only after the nodes they touch have been made visible again.
            if (removedEdges != null) {
                EdgeIterator edgeIterator = removedEdges.edges();
                while (edgeIterator.ok()) {
                    graph.unhideEdge(edgeIterator.edge());
                    edgeIterator.next();
                    if (compacting) {
                        break;
                    }
                }

                removedEdges = null;
            }

            GroupMap headTailMap = (GroupMap) graph.getDataProvider(SequenceConstraintKeys.headTailKey);
            NodeCursor nodeCursor4 = addedNodes.nodes();

            while (nodeCursor4.ok()) {
                Node2 node = nodeCursor4.node();
                graph.removeNode(node);
                // The head/tail entry that rewireEdges copied onto the created node is cleared
                // along with the node.
                headTailMap.set(node, null);
                nodeCursor4.next();
                if (compacting) {
                    return;
                }

                if (compacting) {
                    break;
                }
            }

            addedNodes = null;
        }

        graph = null;
    }

    /**
     * Rewires graph so that grouped elements are represented by their representative's node. For
     * each element that has a node, its out and in edges are recreated from the owner node and
     * toward the representatives of grouped neighbours. A grouped element's own node and edges are
     * then hidden and its id removed. Ungrouped elements keep their node but still get edges
     * redirected toward grouped neighbours. Nothing happens without graph or when either map is
     * missing.
     */
    private void rewireEdges(List list, Map map) {
        boolean compacting = Config.flag;
        if (graph == null) {
            return;
        }

        Map id2NodeMap = (Map) graph.getDataProvider(SequenceConstraintKeys.id2NodeKey).get(null);
        GroupMap headTailMap = (GroupMap) graph.getDataProvider(SequenceConstraintKeys.headTailKey);
        Object obj0 = null;
        Node2 overwrittenNode = null;
        boolean pendingElement = false;
        if (id2NodeMap != null && headTailMap != null) {
            HashMap nodeToObjectMap = new HashMap();
            Iterator iterator0 = list.iterator();

            // remember which element each already existing node stands for
            while (iterator0.hasNext()) {
                obj0 = iterator0.next();
                overwrittenNode = (Node2) id2NodeMap.get(obj0);
                if (compacting) {
                    pendingElement = true;
                    break;
                }
                if (overwrittenNode != null) {
                    nodeToObjectMap.put(overwrittenNode, obj0);
                }
            }

            if (!pendingElement) {
                iterator0 = list.iterator();
            }

            while (true) {
                if (!pendingElement) {
                    if (!iterator0.hasNext()) {
                        return;
                    }
                    obj0 = iterator0.next();
                    overwrittenNode = (Node2) id2NodeMap.get(obj0);
                }
                pendingElement = false;

                // Elements without a node in the id map have no edges to rewire.
                if (overwrittenNode == null) {
                    continue;
                }

                // map yields the representative id for a grouped element and null for an ungrouped
                // one.
                Object mappedObject = map.get(obj0);
                Node2 newOwnerNode;
                if (mappedObject == null) {
                    newOwnerNode = overwrittenNode;
                } else {
                    newOwnerNode = getOrCreateNode(mappedObject, id2NodeMap, nodeToObjectMap);
                }

                // Each neighbour is translated through nodeToObjectMap to its element and then
                // through map to its representative, if it has one. Example: a is grouped under r
                // with edge a→c, and c is ungrouped, so r's node→c is created. For edge a→b with b
                // also under r, both ends are r's node, and no self loop is made.
                EdgeIterator edgeIterator = overwrittenNode.outEdges();

                Object obj;
                while (true) {
                    if (!edgeIterator.ok()) {
                        edgeIterator = overwrittenNode.inEdges();

                        while (true) {
                            if (!edgeIterator.ok()) {
                                obj = mappedObject;
                                break;
                            }

                            Edge incoming = edgeIterator.edge();
                            Object originalSource = map.get(nodeToObjectMap.get(incoming.source()));
                            if (compacting) {
                                obj = originalSource;
                                break;
                            }

                            Node2 newSource;
                            if (originalSource == null) {
                                newSource = incoming.source();
                            } else {
                                newSource = getOrCreateNode(originalSource, id2NodeMap, nodeToObjectMap);
                            }

                            // An edge that already joins the final endpoints is left alone.
                            if (incoming.source() != newSource || incoming.target() != newOwnerNode) {
                                if (newSource != newOwnerNode) {
                                    graph.createEdge(newSource, newOwnerNode);
                                }
                            }

                            edgeIterator.next();
                            if (compacting) {
                                obj = originalSource;
                                break;
                            }
                        }

                        break;
                    }

                    Edge out = edgeIterator.edge();
                    Object originalTarget = map.get(nodeToObjectMap.get(out.target()));
                    if (compacting) {
                        obj = originalTarget;
                        break;
                    }

                    Node2 newTarget;
                    if (originalTarget == null) {
                        newTarget = out.target();
                    } else {
                        newTarget = getOrCreateNode(originalTarget, id2NodeMap, nodeToObjectMap);
                    }

                    if (out.source() != newOwnerNode || out.target() != newTarget) {
                        if (newOwnerNode != newTarget) {
                            graph.createEdge(newOwnerNode, newTarget);
                        }
                    }

                    edgeIterator.next();
                    if (compacting) {
                        obj = originalTarget;
                        break;
                    }
                }

                // After the in-edge loop obj equals mappedObject, so only grouped elements reach
                // this block.
                if (obj != null) {
                    // The representative inherits the replaced node's head/tail entry; when a
                    // group has several elements, the last one processed determines the entry.
                    headTailMap.set(newOwnerNode, headTailMap.get(overwrittenNode));
                    edgeIterator = overwrittenNode.edges();

                    while (edgeIterator.ok()) {
                        Edge inc = edgeIterator.edge();
                        if (compacting) {
                            return;
                        }

                        if (removedEdges == null) {
                            removedEdges = new EdgeAction();
                        }

                        // Each edge is recorded before it is hidden so that restoreGraph can
                        // unhide it.
                        removedEdges.add(inc);
                        graph.hideEdge(inc);
                        edgeIterator.next();
                        if (!compacting) {
                            continue;
                        }
                        break;
                    }

                    if (removedNodes == null) {
                        removedNodes = new EdgeLabelData();
                        removedOrder = new ArrayList();
                    }

                    removedNodes.add(overwrittenNode);
                    graph.hideNode(overwrittenNode);
                    // The id leaves the map and is appended to removedOrder, keeping removedOrder
                    // aligned with removedNodes.
                    id2NodeMap.remove(obj0);
                    removedOrder.add(obj0);
                    if (compacting) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Redirects each element's PortConstraints to representatives. Example with a and b grouped
     * under r: a constraint on a targeting ungrouped c is added unchanged to r's list. A
     * constraint on c targeting b is copied with target r, appended to c's own list and recorded
     * as pending. A constraint on a targeting b is copied with target r into r's list. A
     * constraint between two ungrouped elements is left as is.
     */
    private void copyConstraints(List allRepresentedElements, Map nodeToId) {
        boolean compacting = Config.flag;
        if (constraintLists == null) {
            return;
        }

        for (Object o : allRepresentedElements) {
            Object constraints = constraintLists.get(o);
            if (constraints == null) {
                continue;
            }

            // The body runs exactly once; the break at its end leaves the loop.
            while (constraints != null) {
                // newOwner is the representative id when o is grouped and null otherwise.
                Object newOwner = nodeToId.get(o);
                List copies = new ArrayList();
                Iterator constraintIterator = ((List) constraints).iterator();

                Object newTargetId;
                while (constraintIterator.hasNext()) {
                    PortConstraint portConstraint = (PortConstraint) constraintIterator.next();
                    newTargetId = nodeToId.get(portConstraint.getTarget());
                    if (compacting) {
                        break;
                    }

                    // Neither end is grouped, so the constraint stays only in o's list.
                    if (newTargetId == null && newOwner == null) {
                        continue;
                    }

                    // Only the owner is grouped, so the original constraint object, with its
                    // target unchanged, is shared with the representative's list.
                    if (newTargetId == null) {
                        getConstraintList(newOwner).add(portConstraint);
                        if (!compacting) {
                            continue;
                        }
                    }

                    // The copy keeps kind, mode and weight and only swaps the target for its
                    // representative id.
                    PortConstraint copy = new PortConstraint(portConstraint.getKind(), newTargetId, portConstraint.getMode(), portConstraint.getWeight());
                    // The copy goes into the list currently being iterated, so it is staged in
                    // copies and appended after the loop.
                    if (newOwner == null) {
                        copies.add(copy);
                        if (pendingEdges == null) {
                            pendingEdges = new ArrayList();
                        }

                        pendingEdges.add(new SequenceConstraintBuilder.PendingEdge(o, copy));
                        if (!compacting) {
                            continue;
                        }
                    }

                    getConstraintList(newOwner).add(copy);
                }

                ((List) constraints).addAll(copies);
                if (compacting) {
                    return;
                }
                break;
            }
        }

    }

    /**
     * Returns null when the environment has no settings provider or the provider's value is not a
     * Settings.
     */
    private static Settings findGraph(Environment layoutContext) {
        NodeMap2 provider = layoutContext.getDataProvider(NodeKeys.settingsKey);
        if (provider != null) {
            Object obj = provider.get(layoutContext);
            if (obj instanceof Settings) {
                return (Settings) obj;
            }
        }

        return null;
    }

    /**
     * Returns null when the provider is missing or does not yield a GroupMap, which makes
     * copyConstraints and the list cleanup do nothing.
     */
    private static GroupMap getConstraintMap(Environment env) {
        NodeMap2 provider = env.getDataProvider(EdgeEditor.nodeMapKey);
        GroupMap constraintMap = null;
        if (provider != null) {
            Object obj = provider.get(env);
            if (obj instanceof GroupMap) {
                constraintMap = (GroupMap) obj;
            }
        }

        return constraintMap;
    }

    /**
     * Uses the node's id when one exists and the node object itself otherwise, so every node has a
     * usable key.
     */
    private static Object lookup(Node2 node, NodeMap2 ids) {
        return ids != null && ids.get(node) != null ? ids.get(node) : node;
    }

    /**
     * Records a copy appended to an ungrouped element's list, with key naming that list.
     */
    private static class PendingEdge {
        private Object key;
        private PortConstraint constraint;

        PendingEdge(Object key, PortConstraint constraint) {
            this.key = key;
            this.constraint = constraint;
        }

        public Object getKey() {
            return this.key;
        }

        public PortConstraint getConstraint() {
            return this.constraint;
        }
    }
}
