/*
 * A directed graph that keeps nodes and edges in position-ordered lists, plus per-node linked
 * out-edge and in-edge lists. It also holds data providers looked up by key and listeners that are
 * told of each structural change. Edges change only through link and unlink, and nodes only
 * through addNode and dropNode; these keep index equal to the element's position and graph set to
 * this graph or null. Removing and hiding leave owner set, which unhideNode and unhideEdge check
 * before taking an element back.
 */
package app.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A mutable directed graph with a registry of data providers and graph listeners. */
public class Settings {
    public static boolean active;
    public static boolean controlFlag;
    public static boolean flag;

    /**
     * Each element's index equals its position in these lists. dropNode and unlink renumber the
     * elements after a removed one.
     */
    private final List<Node> nodeList = new ArrayList<>();
    private final List<Edge> edgeList = new ArrayList<>();
    private final Map<Object, NodeMap2> providers = new HashMap<>();
    private final List<GraphListener> listeners = new ArrayList<>();

    public Settings() {
    }

    /** The node object of this graph; subclasses may return their own kind. */
    protected Node newNode() {
        return new Node(this);
    }

    protected Edge newEdge(Node source, Node target) {
        return new Edge(this, source, target);
    }

    /**
     * The node is added before the event fires, so listeners see it in the graph with its index.
     */
    public Node createNode() {
        Node n = newNode();
        addNode(n);
        fire(GraphEvent.NODE_CREATION, n);
        return n;
    }

    public Edge createEdge(Node2 s, Node2 t) {
        Edge e = newEdge((Node) s, (Node) t);
        link(e);
        fire(GraphEvent.EDGE_CREATION, e);
        return e;
    }

    public void removeNode(Node2 n) {
        // The edge cursor is a snapshot, so removals during the walk don't disturb it. A self-loop
        // is listed twice, and its second removeEdge returns at the graph check.
        for (EdgeIterator c = n.edges(); c.ok(); c.next()) {
            removeEdge(c.edge());
        }
        fire(GraphEvent.PRE_NODE_REMOVAL, n);
        dropNode(n);
        fire(GraphEvent.POST_NODE_REMOVAL, n);
    }

    public void removeEdge(Edge e) {
        // Edges already removed or hidden are ignored. The PRE event fires while the edge is still
        // linked.
        if (e.graph != this) {
            return;
        }
        fire(GraphEvent.PRE_EDGE_REMOVAL, e);
        unlink(e);
        fire(GraphEvent.POST_EDGE_REMOVAL, e);
    }

    /** Attaches e to new ends; it is appended to their edge lists. */
    public void changeEdge(Edge e, Node2 s, Node2 t) {
        // unlink followed by link gives e a new index at the end. With edges e0, e1 and e2,
        // changing e0 renumbers e1 and e2 to 0 and 1 and gives e0 index 2.
        fire(GraphEvent.PRE_EDGE_CHANGE, e);
        unlink(e);
        e.source = (Node) s;
        e.target = (Node) t;
        link(e);
        fire(GraphEvent.POST_EDGE_CHANGE, e);
    }

    /** Puts a removed or hidden edge back between its ends. */
    public void reinsertEdge(Edge e) {
        // An edge already in this graph is skipped, so it is never linked twice.
        if (e.graph == this) {
            return;
        }
        link(e);
        fire(GraphEvent.EDGE_REINSERTION, e);
    }

    /**
     * Hides the node and its edges: they leave cursors, counts and adjacency, but keep their ends and data; listeners
     * hear of it as of a removal, and of unhiding as of a reinsertion.
     */
    public void hideNode(Node2 n) {
        for (EdgeIterator c = n.edges(); c.ok(); c.next()) {
            hideEdge(c.edge());
        }
        if (n.graph == this) {
            fire(GraphEvent.PRE_NODE_REMOVAL, n);
            dropNode(n);
            fire(GraphEvent.POST_NODE_REMOVAL, n);
        }
    }

    /** Shows a hidden node again, without its edges. */
    public void unhideNode(Node2 n) {
        // Accepts a node made by this graph that is not in it now. The node gets the last index,
        // and its edges stay out until unhideEdge puts them back.
        if (n.graph != this && n.owner == this) {
            addNode((Node) n);
            fire(GraphEvent.NODE_REINSERTION, n);
        }
    }

    public void hideEdge(Edge e) {
        removeEdge(e);
    }

    public void unhideEdge(Edge e) {
        if (e.owner == this) {
            reinsertEdge(e);
        }
    }

    public boolean contains(Edge e) {
        return e != null && e.graph == this;
    }

    public boolean containsNode(Node2 n) {
        return n != null && n.graph == this;
    }

    public Settings getGraph() {
        return this;
    }

    public NodeCursor nodes() {
        return new ArrayCursor.Nodes(nodeList);
    }

    public EdgeIterator edges() {
        return new ArrayCursor.Edges(edgeList);
    }

    public int nodeCount() {
        return nodeList.size();
    }

    public int edgeCount() {
        return edgeList.size();
    }

    public Edge[] getEdgeArray() {
        return edgeList.toArray(new Edge[0]);
    }

    /** The provider registered under the key (by equals), or null. */
    public NodeMap2 getDataProvider(Object key) {
        return providers.get(key);
    }

    public NodeMap2 getMap(Object key) {
        return getDataProvider(key);
    }

    public void addDataProvider(Object key, NodeMap2 provider) {
        providers.put(key, provider);
    }

    public void setMap(Object key, NodeMap2 provider) {
        addDataProvider(key, provider);
    }

    public void removeDataProvider(Object key) {
        providers.remove(key);
    }

    public GroupMap createNodeMap() {
        return new GroupMap();
    }

    /** Releases a map made by {@link #createNodeMap()}; hash maps need nothing. */
    public void disposeNodeMap(NodeMap2 map) {
    }

    public void addListener(GraphListener l) {
        listeners.add(l);
    }

    public void removeListener(GraphListener l) {
        listeners.remove(l);
    }

    protected void fire(int type, Object element) {
        if (!listeners.isEmpty()) {
            GraphEvent ev = new GraphEvent(this, type, element);
            // Listeners are called from a copy of the list, so one may add or remove listeners
            // while handling an event. No event object is built when no listeners are registered.
            for (GraphListener l : new ArrayList<>(listeners)) {
                l.onGraphChanged(ev);
            }
        }
    }

    private void addNode(Node n) {
        n.graph = this;
        n.index = nodeList.size();
        nodeList.add(n);
    }

    private void dropNode(Node2 n) {
        if (n.graph != this) {
            return;
        }
        // Removes by position and renumbers the later nodes. For example, removing index 1 of four
        // nodes moves the nodes at 2 and 3 to 1 and 2.
        nodeList.remove(n.index);
        for (int i = n.index; i < nodeList.size(); i++) {
            nodeList.get(i).index = i;
        }
        n.graph = null;
    }

    /**
     * Appends e at the tail of the source's out list and of the target's in list. A self-loop goes
     * into both lists of one node and counts twice in degree().
     */
    private void link(Edge e) {
        Node s = e.source;
        Node t = e.target;
        e.prevOut = s.lastOut;
        e.nextOut = null;
        if (s.lastOut == null) {
            s.firstOut = e;
        } else {
            s.lastOut.nextOut = e;
        }
        s.lastOut = e;
        s.outCount++;
        e.prevIn = t.lastIn;
        e.nextIn = null;
        if (t.lastIn == null) {
            t.firstIn = e;
        } else {
            t.lastIn.nextIn = e;
        }
        t.lastIn = e;
        t.inCount++;
        e.graph = this;
        e.index = edgeList.size();
        edgeList.add(e);
    }

    private void unlink(Edge e) {
        Node s = e.source;
        Node t = e.target;
        if (e.prevOut == null) {
            s.firstOut = e.nextOut;
        } else {
            e.prevOut.nextOut = e.nextOut;
        }
        if (e.nextOut == null) {
            s.lastOut = e.prevOut;
        } else {
            e.nextOut.prevOut = e.prevOut;
        }
        s.outCount--;
        if (e.prevIn == null) {
            t.firstIn = e.nextIn;
        } else {
            e.prevIn.nextIn = e.nextIn;
        }
        if (e.nextIn == null) {
            t.lastIn = e.prevIn;
        } else {
            e.nextIn.prevIn = e.prevIn;
        }
        t.inCount--;
        // The links are cleared, but source and target are kept so that reinsertEdge can link the
        // edge again between the same ends.
        e.prevOut = e.nextOut = e.prevIn = e.nextIn = null;
        edgeList.remove(e.index);
        for (int i = e.index; i < edgeList.size(); i++) {
            edgeList.get(i).index = i;
        }
        e.graph = null;
    }
}
