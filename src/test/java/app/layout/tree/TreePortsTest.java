/*
 * Reads a grouped graph from tree-ports.graphml and lays it out with the default LeftRightPlacer.
 * It then checks that no path segment of the root's other out-edges crosses the box of its last
 * child.
 */
package app.layout.tree;

import static org.junit.jupiter.api.Assertions.*;

import app.shapes.SegmentCursor;
import app.geometry.Bounds;
import app.geometry.Environment;
import app.graph.Edge;
import app.graph.GroupMap;
import app.graph.Node;
import b.f.grouping.HierarchyKeys;
import graphml.handlers.GraphMLSerializer;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class TreePortsTest {

    @Test
    void theLastChildClearsTheLegsOfItsSiblings() throws Exception {
        Environment env = new Environment();
        // The same three hierarchy maps are registered before reading as in the serializer tests.
        env.addDataProvider(HierarchyKeys.NODE_ID, new GroupMap());
        env.addDataProvider(HierarchyKeys.PARENT_NODE_ID, new GroupMap());
        env.addDataProvider(HierarchyKeys.GROUP_NODE, new GroupMap());
        try (InputStream in = TreePortsTest.class.getResourceAsStream("tree-ports.graphml")) {
            new GraphMLSerializer().read(env, in);
        }
        new TreeLayouter(new LeftRightPlacer()).doLayout(env);

        // r's edges leave its bottom at -25, -10, 10 and 25; the last child d sits below r at 25
        Node r = env.nodes().node();
        Edge last = r.lastOutEdge();
        Bounds d = env.nodeBounds(last.target());
        // Stops before the last out-edge, whose target is d itself. Every segment of each earlier
        // edge's path is tested against d's bounds.
        for (Edge e = r.firstOutEdge(); e != last; e = e.nextOutEdge()) {
            for (SegmentCursor sc = env.getPath(e).segments(); sc.ok(); sc.next()) {
                assertFalse(sc.segment().intersects(d), "the last child lies across " + env.getPath(e));
            }
        }
    }
}
