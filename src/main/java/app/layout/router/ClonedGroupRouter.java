/*
 * Bundles edges that share an endpoint and a filter-supplied group key into Group objects, and
 * makes the routing search treat each bundle as one unit. startSearch builds the groups and
 * publishes them under RouterConfig.GROUP_KEY. It also swaps edges grouped at their target and
 * wraps each grouped edge's NodeData in a CostWrapper that reports the group's shared cost. For
 * each view, processNodes fixes that cost and seeds candidate entries, beginNode picks the current
 * group, and prepareSearch swaps in copies that carry precomputed routes. completeSearch then puts
 * the originals back and clusters matching subtrees; cloneMap and cloneLists carry state between
 * these steps.
 */
package app.layout.router;

import app.geometry.Environment;
import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.EdgeIterator;
import app.graph.LinkedChain;
import app.graph.Node2;
import app.graph.NodeMap2;
import app.graph.GroupMap;
import app.util.Factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class ClonedGroupRouter extends NodeKeys {

    /**
     * Maps each copied PathEntry (which carries a precomputed route) to the original entry it was
     * made from.
     */
    private final HashMap cloneMap = new HashMap();
    /**
     * Per subtree, lists the copied entries found in it, so mergeEntries and findEdges can map
     * them back through cloneMap.
     */
    private final HashMap cloneLists = new HashMap();
    /**
     * Group of the edge being routed, set by beginNode; null when that edge belongs to no group,
     * which turns off penalties and extra candidates.
     */
    private Group current;
    private Group previous;
    /**
     * Whether grouping is on for this search; every hook below returns early when it is false.
     */
    private boolean active;

    protected void startSearch(RoutingContext context) {
        super.startSearch(context);
        active = context.getFilter().isGroupingEnabled();
        if (active) {
            buildGroups();
        }
    }

    protected void endSearch() {
        // Cleanup happens only when startSearch built groups, and it runs before the superclass
        // ends its own search state.
        if (active) {
            removeMarks();
            resetMaps();
            previous = null;
            current = null;
        }
        super.endSearch();
    }

    /**
     * Runs three passes over the environment. First, each edge is grouped by its source key when
     * another out-edge of the source shares that key; otherwise it is grouped by its target key
     * when another in-edge of the target shares that one. Next, the edges grouped at their target
     * are swapped. Finally, every grouped edge's node data is wrapped. An edge therefore joins at
     * most one group, and a source grouping wins over a target grouping.
     */
    private void buildGroups() {
        final boolean DEBUG = RouterConfig.DEBUG;
        final Environment env = getContext().getEnvironment();
        final GroupMap weights = Factory.createWeightMap();
        final HashMap map = new HashMap();
        Group group;
        Object key;
        // The group map is registered before the loop fills it, so later lookups through
        // getMap(GROUP_KEY) see these groups.
        env.addDataProvider(RouterConfig.GROUP_KEY, weights);
        Filter filter = getContext().getFilter();
        final EdgeAction action = new EdgeAction();
        for (EdgeIterator eitr = env.edges(); eitr.hasCurrent(); eitr.advance()) {
            Edge edge = eitr.current();
            group = null;
            key = filter.groupKey(edge, true);
            if (DEBUG) break;
            if (key != null) {
                // Groups built at the source carry forward=false, and groups built at the target
                // carry forward=true; that flag is part of Group equality.
                group = hasSharedValue(edge, key, filter, true) ? new Group(edge.source(), key, false) : null;
            }
            key = filter.groupKey(edge, false);
            if (group == null && key != null) {
                group = hasSharedValue(edge, key, filter, false) ? new Group(edge.target(), key, true) : null;
                // Only target-grouped edges are collected, because they are swapped after the loop
                // and not during the iteration over env.edges().
                if (group != null) action.add(edge);
            }
            if (group != null) {
                // Group equality depends only on node, key and direction, so a freshly built Group
                // is replaced by the instance already in the map. Every edge of one bundle then
                // lands in the same edges list.
                if (map.containsKey(group)) {
                    group = (Group) map.get(group);
                    if (DEBUG) map.put(group, group);
                } else {
                    map.put(group, group);
                }
                group.edges.add(edge);
                weights.set(edge, group);
            }
            if (DEBUG) break;
        }
        for (EdgeIterator eitr = action.edges(); eitr.hasCurrent(); eitr.advance()) {
            filter.swap(eitr.current());
            if (DEBUG) break;
        }
        for (EdgeIterator eitr = env.edges(); eitr.hasCurrent(); eitr.advance()) {
            Edge edge = eitr.current();
            NodeData data = getContext().getRouting().getNodeData(edge);
            if (weights.get(edge) != null) {
                // Wrapping happens after the swaps so that isSwapped already reflects the final
                // direction of the edge.
                filter.setNodeData(edge, new CostWrapper(data, edge, filter.isSwapped(edge)));
            }
            if (DEBUG) break;
        }
    }

    /**
     * True when another edge on the same side of the shared node has the same key. Out-edges of
     * the source are checked when forward is true, and in-edges of the target otherwise. Keys are
     * compared with ==, so only the same key object counts.
     */
    private static boolean hasSharedValue(Edge edge, Object key, Filter filter, boolean forward) {
        final boolean DEBUG = RouterConfig.DEBUG;
        EdgeIterator iter = forward ? edge.source().outEdges() : edge.target().inEdges();
        while (iter.hasCurrent()) {
            Edge second = iter.current();
            if (second != edge && filter.groupKey(second, forward) == key) return true;
            iter.advance();
            if (DEBUG) break;
        }
        return false;
    }

    private void removeMarks() {
        getContext().getEnvironment().removeDataProvider(RouterConfig.GROUP_KEY);
    }

    /**
     * For each distinct group touched by the view, this records the largest cost among its edges
     * and adds the path entries of already-routed edges as shared candidates. The done flag makes
     * this happen once per group.
     */
    protected void processNodes(NetworkView view) {
        final boolean DEBUG = RouterConfig.DEBUG;
        super.processNodes(view);
        if (!active) return;
        RoutingContext context = getContext();
        Environment env = context.getEnvironment();

        // Collect the groups of the view's edges
        NodeMap2 map = env.getMap(RouterConfig.GROUP_KEY);
        if (map == null) return;
        HashSet set = new HashSet();
        ArrayList list = new ArrayList(2);
        EdgeIterator iter = view.getEdges();
        while (iter.hasCurrent()) {
            // Groups are deduplicated through set while list keeps the order of first appearance.
            Group group = (Group) map.get(iter.current());
            if (group != null) {
                if (set.add(group)) {
                    list.add(group);
                }
            }
            iter.advance();
            if (DEBUG) break;
        }

        // Find the max cost entry for each group
        Filter filter = context.getFilter();
        for (Iterator itr = list.iterator(); itr.hasNext(); ) {
            Group group = (Group) itr.next();
            if (group.done) continue;
            double cost = 0d;
            for (int i = 0, n = group.edges.size(); i < n; i++) {
                Edge edge = (Edge) group.edges.get(i);
                final boolean swapped = filter.isSwapped(edge);
                // Costs of the wrapped, unmodified data
                NodeData data = ((CostWrapper) context.getRouting().getNodeData(edge)).data;
                // The cost is read from the data inside the CostWrapper, because the wrapper's own
                // source cost is group.cost. Swapped edges use their target cost. For example,
                // edge costs of 2, 5 and 3 give the group a cost of 5.
                cost = Math.max(cost, swapped ? data.getTargetCost() : data.getSourceCost());
                if (DEBUG) break;
            }
            group.cost = cost;
            for (int i = 0, n = group.edges.size(); i < n; i++) {
                Edge edge = (Edge) group.edges.get(i);
                // Entries come only from edges that are no longer pending, since those are the
                // ones whose configurations already hold paths.
                boolean pending = context.getRouting().isPending(edge, env);
                if (!pending) {
                    Config config = view.getConfigs().configFor(edge);
                    if (config != null && config.paths != null) {
                        ArrayList entries = config.paths.toList();
                        for (int k = 0, count = entries.size(); k < count; k++) {
                            PathEntry entry = (PathEntry) entries.get(k);
                            // An entry is skipped when its node has an outgoing or incoming link
                            // to the edge's target.
                            if (!hasEdgeTo(entry.getNode(), edge.target())) {
                                group.addEntry(entry);
                            }
                        }
                    }
                }
            }
            group.done = true;
        }
    }

    protected void beginNode(NetworkView view) {
        // Find the group for this edge and reset the maps when it changed
        super.beginNode(view);
        if (!active) return;
        NodeMap2 map = getContext().getEnvironment().getMap(RouterConfig.GROUP_KEY);
        current = (Group) map.get(view.getCurrentEdge());
        // The maps are kept only while consecutive edges belong to an equal, non-null group. For
        // example, edges from groups A, A, B reset the maps at the first A and at B, but not at
        // the second A.
        if (current == null || previous == null || !previous.equals(current)) {
            resetMaps();
        }
        previous = current;
    }

    private void resetMaps() {
        cloneMap.clear();
        cloneLists.clear();
    }

    protected void prepareSearch(NetworkView view) {
        if (!active) return;
        if (current != null) createClones(view);
    }

    /**
     * The order matters: copies must be merged back before routes are refreshed and subtrees are
     * compared.
     */
    protected void completeSearch(NetworkView view) {
        if (!active) return;
        List list = collectGroups(view);
        mergeEntries(list);
        refreshCosts(list);
        unifyClones(view, list);
    }

    /**
     * Returns the distinct groups of the view's edges in order of first appearance, or an empty
     * list when no group map is registered.
     */
    private List collectGroups(NetworkView view) {
        final boolean DEBUG = RouterConfig.DEBUG;
        Set set = new HashSet();
        List groups = new ArrayList(2);
        NodeMap2 map = getContext().getEnvironment().getMap(RouterConfig.GROUP_KEY);
        for (EdgeIterator itr = view.getEdges(); itr.hasCurrent(); itr.advance()) {
            Edge edge = itr.current();
            if (map != null && map.get(edge) != null) {
                if (set.add(map.get(edge))) groups.add(map.get(edge));
            }
            if (DEBUG) break;
        }
        return groups;
    }

    private void mergeEntries(List list) {
        final boolean DEBUG = RouterConfig.DEBUG;
        for (Iterator itr = list.iterator(); itr.hasNext(); ) {
            Group group = (Group) itr.next();
            for (int i = 0, n = group.edges.size(); i < n; i++) {
                Edge edge = (Edge) group.edges.get(i);
                Subtree tree = getSearchState().getSubtrees().subtreeFor(edge);
                // Only subtrees that had copies substituted by collectEntries need repair.
                if (tree == null || !cloneLists.containsKey(tree)) continue;
                List clones = (List) cloneLists.get(tree);
                for (int j = 0, m = clones.size(); j < m; j++) {
                    PathEntry key = (PathEntry) clones.get(j);
                    PathEntry clone = (PathEntry) cloneMap.get(key);
                    // Put the original entry back in place of its copy
                    int index = tree.indexOf(key);
                    // The copy is replaced by its original. The following entry is then
                    // re-parented onto the original, so the parent chain no longer passes through
                    // the copy. For example, [a, copy, c] becomes [a, orig, c], with c's parent
                    // set to orig.
                    tree.set(index, clone);
                    if (tree.size() > (index + 1)) {
                        tree.get(index + 1).setParent(clone);
                        if (DEBUG) break;
                    }
                }
                if (DEBUG) return;
            }
        }
    }

    private void refreshCosts(List list) {
        final boolean DEBUG = RouterConfig.DEBUG;
        for (Iterator itr = list.iterator(); itr.hasNext(); ) {
            Group group = (Group) itr.next();
            List ordered = group.ordered;
            if (ordered.isEmpty()) {
                continue;
            }
            for (Iterator itr2 = ordered.iterator(); itr2.hasNext(); ) {
                PathEntry entry = (PathEntry) itr2.next();
                // For every copy still listed in the group, its route is written onto the original
                // entry it maps to.
                if (cloneMap.containsKey(entry)) {
                    PathEntry clone = (PathEntry) cloneMap.get(entry);
                    clone.setRoute(entry.getRoute());
                    if (DEBUG) return;
                }
            }
        }
    }

    /**
     * For each group, this repeatedly takes the first remaining subtree and gathers every subtree
     * whose first entry matches it. When at least two match, their configurations are split by
     * ClusterItem jobs until the queue is empty. The matched subtrees are then removed and the
     * rest are processed again.
     */
    private void unifyClones(NetworkView view, List list) {
        final boolean DEBUG = RouterConfig.DEBUG;
        BoundsProvider provider = getContext().getRouting().getBoundsProvider();
        groupLoop: for (Iterator itr = list.iterator(); itr.hasNext(); ) {
            Group group = (Group) itr.next();
            ArrayList roots = new ArrayList(group.edges.size());
            for (int i = 0, n = group.edges.size(); i < n; i++) {
                Edge edge = (Edge) group.edges.get(i);
                // The view's subtree is used when one exists, and the configuration's subtree
                // otherwise; edges with neither are left out.
                Subtree subtree = view.getSubtrees().subtreeFor(edge);
                if (subtree == null) {
                    subtree = view.getConfigs().subtreeFor(edge);
                }
                if (subtree != null) roots.add(subtree);
                if (DEBUG) break;
            }
            while (roots.isEmpty() == false) {
                PathEntry root = null;
                ArrayList configs = new ArrayList(roots.size());
                ArrayList trees = new ArrayList(roots.size());
                for (int i = 0, n = roots.size(); i < n; i++) {
                    Subtree subtree = (Subtree) roots.get(i);
                    // Subtrees match when their first entries are equal, or when they share a node
                    // and the same segment object, with routes that match unless that segment is
                    // null.
                    PathEntry next = subtree.get(0);
                    if (root == null) {
                        root = next;
                        trees.add(subtree);
                        configs.add(view.getConfigs().configFor(subtree));
                    } else if (root.equals(next) ||
                            (root.getNode().equals(next.getNode()) &&
                                    root.getSegment() == next.getSegment() &&
                                    (root.getSegment() == null || root.getRoute().matches(next.getRoute())))) {
                        configs.add(view.getConfigs().configFor(subtree));
                        trees.add(subtree);
                    }
                    if (DEBUG) break;
                }
                int count;
                if (configs.size() < 2) {
                    count = roots.size();
                } else {
                    // Split the matching configurations until no part is left
                    LinkedChain jobs = new LinkedChain();
                    // Each split returns further items that are queued, so the loop ends only when
                    // a split returns nothing.
                    for (jobs.add(new ClusterItem(configs, 0, provider)); jobs.isEmpty() == false; ) {
                        ClusterItem process = (ClusterItem) jobs.remove(0);
                        LinkedChain groups = process.split();
                        if (groups.size() > 0) {
                            jobs.appendAll(groups);
                        }
                    }
                    count = roots.size();
                }
                // count always equals roots.size(), so all roots are cleared only when every one
                // matched. Otherwise only the matched subtrees are removed; the first root always
                // matches itself, so each pass removes at least one subtree.
                if (count == trees.size()) {
                    roots.clear();
                } else {
                    roots.removeAll(trees);
                }
                if (DEBUG) break groupLoop;
            }
        }
    }

    protected double penaltyFor(PathEntry proposed) {
        // No penalty applies outside a group, before the group has entries, or to an entry the
        // group already holds; any other entry costs the configured group penalty.
        if (current == null || current.ordered.isEmpty() || current.entrySet.contains(proposed)) {
            return 0d;
        }
        return getSearchState().getConfiguration().getCostSettings().getGroupPenalty();
    }

    protected void addCandidates(List list) {
        final boolean DEBUG = RouterConfig.DEBUG;
        if (active && current != null) {
            for (int i = 0, n = current.ordered.size(); i < n; i++) {
                PathEntry entry = (PathEntry) current.ordered.get(i);
                // Entries on settled nodes are skipped unless that node is a search target.
                // Returned entries have their visited flag cleared so the search can expand them
                // again.
                if (getSearchState().isSettled(entry.getNode()) && (!getSearchState().isTarget(entry.getNode()))) {
                    continue;
                }
                entry.setVisited(false);
                list.add(entry);
                if (DEBUG) break;
            }
        }
    }

    /**
     * Walks the current edge's subtree with its copies resolved to originals. Each entry whose
     * edges have no precomputed route, or whose route matches, is added to the group as it stands.
     * Otherwise a copy of the original carrying that route takes its place, and cloneMap records
     * the copy so completeSearch can restore the original.
     */
    private void createClones(NetworkView view) {
        final boolean DEBUG = RouterConfig.DEBUG;
        Subtree tree = view.getSubtrees().subtreeFor(view.getCurrentEdge());
        if (tree == null) {
            return;
        }
        List list = new ArrayList(tree.size());
        HashMap map = new HashMap();
        // After this call, list holds the resolved originals and map sends each original to the
        // entry actually present in the subtree.
        collectEntries(view, list, map);
        // Copy the entries whose route differs from the precomputed one
        for (int i = 0, n = list.size(); i < n; i++) {
            PathEntry entry = (PathEntry) list.get(i);
            PathEntry clone = (PathEntry) map.get(entry);
            NodeEdges edges = findEdges(tree, clone);
            EdgeRoute route = edges.getRoute();
            if (route == null || route.matches(clone.getRoute())) {
                current.addEntry(clone);
                if (DEBUG) break;
                continue;
            }
            // The copy is built from the original and not from the subtree's entry; cloneMap maps
            // it back to that original.
            PathEntry pair = new PathEntry(entry);
            pair.setRoute(route);
            cloneMap.put(pair, entry);
            current.removeEntry(clone);
            current.addEntry(pair);
            if (DEBUG) break;
        }
    }

    private NodeEdges findEdges(Subtree subtree, PathEntry clone) {
        final boolean DEBUG = RouterConfig.DEBUG;
        Config config = getSearchState().getConfigs().configFor(subtree);
        // The configuration may know the entry only under its copy, so on a miss the copies
        // recorded for this subtree are searched for one mapping to clone.
        NodeEdges edges = config.edgesFor(clone);
        if (edges != null) {
            return edges;
        }
        // Look the entry up through the copies made for this subtree
        List list = (List) cloneLists.get(subtree);
        for (Iterator itr = list.iterator(); itr.hasNext(); ) {
            PathEntry key = (PathEntry) itr.next();
            if (cloneMap.get(key).equals(clone)) {
                return config.edgesFor(key);
            }
            if (DEBUG) break;
        }
        return null;
    }

    /**
     * Collects the non-start, non-end entries of the current edge's subtree into tree, replacing
     * any copy with its original. Each copy met is recorded in cloneLists for that subtree, and
     * originals maps every collected entry back to the subtree's own entry.
     */
    private void collectEntries(NetworkView view, List tree, HashMap originals) {
        final boolean DEBUG = RouterConfig.DEBUG;
        Subtree subtree = view.getSubtrees().subtreeFor(view.getCurrentEdge());
        if (subtree == null) {
            return;
        }
        for (int n = subtree.size(), i = 0; i < n; i++) {
            PathEntry entry = subtree.get(i);
            // Every entry of the subtree has its cost reset to zero, including start and end nodes
            // that are not collected.
            entry.setCost(0d);
            RoutableNode node = entry.getNode();
            if (!(view.isStartNode(node) || view.isEndNode(node))) {
                PathEntry clone = cloneMap.containsKey(entry) ?
                        (PathEntry) cloneMap.get(entry) : entry;
                if (entry != clone) {
                    List clones = (List) cloneLists.get(subtree);
                    if (clones == null) {
                        clones = new ArrayList(3);
                        cloneLists.put(subtree, clones);
                    }
                    clones.add(entry);
                }
                originals.put(clone, entry);
                tree.add(clone);
            }
            if (DEBUG) break;
        }
    }

    /**
     * True when other appears in the node's OUTGOING or INCOMING link list; a missing list counts
     * as empty.
     */
    private boolean hasEdgeTo(RoutableNode node, Node2 other) {
        List outgoing = getOutgoing(node);
        if (outgoing != null && outgoing.contains(other)) return true;
        List incoming = getIncoming(node);
        if (incoming != null && incoming.contains(other)) return true;
        return false;
    }

    private List getIncoming(RoutableNode node) {
        return (List) node.getData(LinkKeys.INCOMING);
    }

    private List getOutgoing(RoutableNode node) {
        return (List) node.getData(LinkKeys.OUTGOING);
    }

    /**
     * Node data of a grouped edge. getSourceCost reports the group's shared cost, getTargetCost
     * reports the wrapped cost of the edge's other end, and every other call and every setter
     * passes through to the wrapped data.
     */
    private class CostWrapper extends NodeData {
        private final NodeData data;
        private final boolean fromSource;
        private final Group group;

        CostWrapper(NodeData data, Edge edge, boolean fromSrc) {
            this.data = data;
            this.fromSource = fromSrc;
            NodeMap2 map = ClonedGroupRouter.this.getContext().getEnvironment().getMap(RouterConfig.GROUP_KEY);
            // The group is looked up once, at construction, from the map that buildGroups
            // registered.
            this.group = (Group) map.get(edge);
        }

        public double getSourceCost() {
            return group.cost;
        }

        /**
         * For a swapped edge the wrapped source cost is the far end. For example, a swapped edge
         * with wrapped costs of 4 at the source and 7 at the target reports 4.
         */
        public double getTargetCost() {
            return fromSource ? data.getSourceCost() : data.getTargetCost();
        }

        public double getWeight() {
            return data.getWeight();
        }

        public double getSpacing() {
            return data.getSpacing();
        }

        public byte getDirection() {
            return data.getDirection();
        }

        public RouteParams getParams() {
            return data.getParams();
        }

        /**
         * Setters write to the wrapped data, so getSourceCost keeps returning group.cost after
         * setSourceCost.
         */
        public void setSourceCost(double cost) {
            data.setSourceCost(cost);
        }

        public void setTargetCost(double cost) {
            data.setTargetCost(cost);
        }

        public void setDirection(byte dir) {
            data.setDirection(dir);
        }

        public void setParams(RouteParams ctx) {
            data.setParams(ctx);
        }

        public boolean isFixed() {
            return data.isFixed();
        }

        public void setFixed(boolean val) {
            data.setFixed(val);
        }

        public List getPorts() {
            return data.getPorts();
        }

        public void setPorts(List list) {
            data.setPorts(list);
        }
    }

    /**
     * This holds edges that share a node, key and direction. edges holds graph edges, while
     * entrySet and ordered hold the same candidate path entries, with ordered keeping insertion
     * order.
     */
    final static class Group {

        private final Node2 node;
        private final Object key;
        private final boolean forward;
        private final ArrayList edges;
        private final HashSet entrySet;
        private final List ordered;
        /**
         * Set after processNodes has computed cost and seeded entries, so later views reuse the
         * results.
         */
        private boolean done;
        /**
         * Largest unwrapped end cost among the group's edges; every member's CostWrapper returns
         * it as its source cost.
         */
        private double cost;

        Group(Node2 node, Object value, boolean forward) {
            this.node = node;
            this.key = value;
            this.forward = forward;
            this.edges = new ArrayList(5);
            this.entrySet = new HashSet();
            this.ordered = new LinkedChain();
        }

        /**
         * Only entries not yet present are added, which keeps entrySet and ordered in step.
         */
        public boolean addEntry(PathEntry entry) {
            boolean result = entrySet.add(entry);
            if (result) ordered.add(entry);
            return result;
        }

        public boolean removeEntry(PathEntry entry) {
            boolean result = entrySet.remove(entry);
            if (result) ordered.remove(entry);
            return result;
        }

        public ArrayList getEdges() {
            return edges;
        }

        /**
         * Edges and entries are left out, so two groups with the same node, key and direction are
         * equal; buildGroups relies on this to merge bundles.
         */
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Group group = (Group) obj;
            if (forward != group.forward) return false;
            if (key != null ? !key.equals(group.key) : group.key != null) return false;
            if (node != null ? !node.equals(group.node) : group.node != null) return false;
            return true;
        }

        public int hashCode() {
            int result = node != null ? node.hashCode() : 0;
            result = 31 * result + (key != null ? key.hashCode() : 0);
            result = 31 * result + (forward ? 1 : 0);
            return result;
        }

    }

}
