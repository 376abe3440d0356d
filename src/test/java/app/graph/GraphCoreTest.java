/*
 * Exercises the graph core: creating, removing and hiding nodes and edges with the events they
 * fire, cursors, the linked list of cells, a layout graph's port points and grouping read from
 * data providers. Event types are recorded in order, so the asserted lists pin both the kind and
 * the order of notifications.
 */
package app.graph;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point2;
import app.geometry.Environment;
import app.util.GraphHider;
import b.f.grouping.Grouping;
import b.f.grouping.HierarchyKeys;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class GraphCoreTest {
    @Test
    void createRemoveHideAndAdjacencyWithEvents() {
        Settings g = new Settings();
        List<Integer> events = new ArrayList<>();
        // Each event's type code is appended, so the list keeps the exact order of notifications.
        g.addListener(ev -> events.add(ev.getType()));
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ca = g.createEdge(c, a);
        // Degree counts incoming and outgoing edges: b has ab in and bc out.
        assertEquals(2, b.degree());
        assertSame(ab, a.edgeTo(b));
        assertSame(ab, b.edgeBetween(a));
        // edgeTo is directed, so b has no edge to a although edgeBetween finds ab.
        assertNull(b.edgeTo(a));
        assertSame(ca, a.firstInEdge());

        // Removing b also removes ab and bc, leaving only ca.
        g.removeNode(b);
        assertNull(b.getGraph());
        assertEquals(2, g.nodeCount());
        assertEquals(1, g.edgeCount());
        // Indices are compacted after removal: c moves from 2 to 1.
        assertEquals(1, c.index());
        assertEquals(List.of(0, 0, 0, 1, 1, 1, 5, 6, 5, 6, 2, 3), events);

        GraphHider hider = new GraphHider(g);
        events.clear();
        // Hiding a takes ca with it, leaving c without edges; unhideAll restores ca but not bc,
        // which was removed earlier.
        hider.hideNode(a);
        assertEquals(0, g.edgeCount());
        assertEquals(0, c.degree());
        hider.unhideAll();
        assertEquals(List.of(5, 6, 2, 3, 4, 7), events);
        assertTrue(g.contains(ca));
        assertSame(ca, c.firstOutEdge());
        assertFalse(g.contains(bc));
    }

    @Test
    void cursorIsSnapshotAndChainEditsCells() {
        Settings g = new Settings();
        g.createNode();
        g.createNode();
        int seen = 0;
        // The cursor walks a snapshot, so removing the current node does not cut the loop short
        // and both nodes are visited.
        for (NodeCursor c = g.nodes(); c.ok(); c.next()) {
            g.removeNode(c.node());
            seen++;
        }
        assertEquals(2, seen);

        LinkedChain l = new LinkedChain(List.of("a", "c"));
        ChainNode a = l.firstCell();
        l.insertAfter("b", a);
        l.insertBefore("z", a);
        assertEquals(List.of("z", "a", "b", "c"), l);
        assertEquals("a", l.removeCell(a));
        // A null comparator sorts by natural order, here the strings.
        l.sort(null);
        assertEquals(List.of("b", "c", "z"), l);
        assertEquals("z", l.lastCell().getValue());
    }

    @Test
    void layoutGraphKeepsPortsRelativeToCentres() {
        Environment g = new Environment();
        Node s = g.createNode(), t = g.createNode();
        // s is 20 x 10 centred at (0,0), so the source point (10,0) is its right border; t at
        // (100,100), 10 x 10, has centre (105,105), so the target (105,100) is stored as (0,-5).
        g.setSize(s, 20, 10);
        g.setCenter(s, 0, 0);
        g.setLocation(t, 100, 100);
        g.setSize(t, 10, 10);
        Edge e = g.createEdge(s, t);
        LinkedChain path = new LinkedChain(List.of(new Point2(10, 0), new Point2(50, 0), new Point2(105, 100)));
        g.setPath(e, path);
        assertEquals(new Point2(10, 0), g.sourcePointOf(e));
        assertEquals(new Point2(0, -5), g.targetPointOf(e));
        // The target point follows t's centre: (205,105) plus (0,-5) gives (205,100).
        g.setCenter(t, 205, 105);
        assertEquals(new Point2(205, 100), g.getTargetPoint(e));
        // getPoints returns only the inner bend, while the path counts both end points as well,
        // three in all.
        assertEquals(List.of(new Point2(50, 0)), g.getPoints(e));
        assertEquals(3, g.getPath(e).pointCount());
    }

    @Test
    void groupingFollowsParentIds() {
        Settings g = new Settings();
        Node group = g.createNode(), inner = g.createNode(), leaf = g.createNode(), top = g.createNode();
        GroupMap ids = new GroupMap(), parents = new GroupMap(), groups = new GroupMap();
        for (NodeCursor c = g.nodes(); c.ok(); c.next()) {
            // Ids follow the index: group n0, inner n1, leaf n2, top n3, so inner's parent is
            // group and leaf's parent is inner.
            ids.set(c.node(), "n" + c.node().index());
        }
        parents.set(inner, "n0");
        parents.set(leaf, "n1");
        groups.setBool(group, true);
        groups.setBool(inner, true);
        // Before the three providers are added, the graph is not a grouping graph.
        assertFalse(Grouping.isGroupingGraph(g));
        g.addDataProvider(HierarchyKeys.NODE_ID, ids);
        g.addDataProvider(HierarchyKeys.PARENT_NODE_ID, parents);
        g.addDataProvider(HierarchyKeys.GROUP_NODE, groups);
        Grouping gr = new Grouping(g);
        assertTrue(gr.isGroupNode(inner));
        assertSame(inner, gr.getParent(leaf));
        assertNull(gr.getParent(top));
        // A null parent lists the top-level nodes, group and top.
        assertEquals(List.of(group, top), gr.getChildren(null));
        assertEquals(List.of(inner, leaf), gr.getDescendants(group));
        // Group is returned for leaf and inner, although inner is leaf's parent.
        assertSame(group, gr.getCommonAncestor(leaf, inner));
        assertNull(gr.getCommonAncestor(leaf, top));
    }
}
