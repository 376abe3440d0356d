/*
 * Lays out a graph read from a GraphML resource with the layered layouter, then checks the
 * horizontal stretches of the edge paths. Each path is walked segment by segment. A segment with
 * equal y and different x counts as a run, and each run is compared with every segment of each
 * later edge. No two segments may lie on the same y with overlapping x ranges.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point2;
import app.geometry.Environment;
import app.graph.Edge;
import graphml.handlers.GraphMLSerializer;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class LayeredRunsTest {

    @Test
    void runsOfDifferentEdgesThatOverlapInOneGapLieAtDifferentHeights() throws Exception {
        // a->b, a->c, c->d, a->d: a->c and a->d run across the first gap, c->d and a->d across the second
        Environment env = new Environment();
        // The resource is looked up next to this class, and try-with-resources closes the stream
        // once it has been read.
        try (InputStream in = LayeredRunsTest.class.getResourceAsStream("layered-runs.graphml")) {
            new GraphMLSerializer().read(env, in);
        }
        new LayeredLayouter().doLayout(env);

        Edge[] edges = env.getEdgeArray();
        int runs = 0;
        for (int i = 0; i < edges.length; i++) {
            Point2[] a = env.getPath(edges[i]).toPoints();
            for (int k = 1; k < a.length; k++) {
                // A vertical segment or a zero-length step is not counted, because it needs equal
                // y and different x.
                runs += a[k].y == a[k - 1].y && a[k].x != a[k - 1].x ? 1 : 0;
                for (int j = i + 1; j < edges.length; j++) {
                    Point2[] b = env.getPath(edges[j]).toPoints();
                    for (int m = 1; m < b.length; m++) {
                        boolean onOneLine = a[k].y == a[k - 1].y && b[m].y == b[m - 1].y && a[k].y == b[m].y;
                        // Strict comparisons mean two runs that only touch at an end point, such
                        // as 0..50 and 50..90, do not overlap.
                        boolean overlap = Math.max(a[k].x, a[k - 1].x) > Math.min(b[m].x, b[m - 1].x)
                            && Math.max(b[m].x, b[m - 1].x) > Math.min(a[k].x, a[k - 1].x);
                        assertFalse(onOneLine && overlap, "runs of two edges lie on each other at y " + a[k].y);
                    }
                }
            }
        }
        // The five runs found across all edge paths must match this exact count.
        assertEquals(5, runs);
    }
}
