/*
 * Tests the orthogonal edge router on small scenes built in one shared Environment. The scenes
 * cover obstacles, group nodes with a parent-id map, parallel edges through narrow gaps,
 * self-loops, source port groups, port constraints, port candidates and labels. Each test creates
 * boxes with node(), routes with a PolylineRouter and reads each edge's path as a point array.
 * Small static helpers judge the paths purely geometrically, for example whether legs are
 * axis-parallel, whether ends lie on a node's border, and how far a leg stays from a box.
 */
package app.layout.router;

import app.geom.Point2;
import app.geometry.Bounds;
import app.geometry.Environment;
import app.geometry.Label;
import app.geometry.LabelModel;
import app.geometry.Orientation;
import app.geometry.PortGroupKeys;
import app.graph.Edge;
import app.graph.GroupMap;
import app.graph.Node;
import app.geometry.NodeInfo;
import app.layout.Blockage;
import app.layout.BlockageGraph;
import app.layout.NodeLabel;
import b.f.grouping.HierarchyKeys;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PolylineRouterTest {
   /**
    * JUnit makes a new test instance for each test method, so every test starts from an empty
    * graph.
    */
   private final Environment graph = new Environment();

   private Node node(double x, double y, double w, double h) {
      Node n = this.graph.createNode();
      this.graph.setSize(n, w, h);
      // x and y are the top-left corner, which the wall comments below rely on: node(150, -300,
      // 30, 320) ends at y = 20.
      this.graph.setLocation(n, x, y);
      return n;
   }

   private Point2[] path(Edge e) {
      return this.graph.getPath(e).toPoints();
   }

   /** Every leg is axis-parallel. */
   private static void assertOrthogonal(Point2[] p) {
      for(int i = 0; i + 1 < p.length; i++) {
         // Equality is exact with no tolerance, so a leg off by any fraction fails, while a
         // zero-length leg passes.
         assertTrue(p[i].getX() == p[i + 1].getX() || p[i].getY() == p[i + 1].getY(), "leg " + i + " is oblique");
      }
   }

   private static boolean onBorder(Point2 p, Environment g, Node n) {
      double x0 = g.getX(n), y0 = g.getY(n), x1 = x0 + g.getWidth(n), y1 = y0 + g.getBox(n).getHeight();
      boolean inside = p.getX() >= x0 && p.getX() <= x1 && p.getY() >= y0 && p.getY() <= y1;
      // The point must lie in the closed box and on at least one of its four sides. For
      // node(0,0,30,30), (30,20) passes but (15,15) does not.
      return inside && (p.getX() == x0 || p.getX() == x1 || p.getY() == y0 || p.getY() == y1);
   }

   /** Distance from an axis-parallel leg to a box; 0 when they touch. */
   private static double distance(Point2 a, Point2 b, Environment g, Node n) {
      double x0 = g.getX(n), y0 = g.getY(n), x1 = x0 + g.getWidth(n), y1 = y0 + g.getBox(n).getHeight();
      // dx is the gap between the leg's x-range and the box's, or 0 when they overlap. For a leg
      // from x 50 to 60 and a box from 100 to 130, x0 - 60 = 40 and 50 - 130 = -80, so dx = 40.
      double dx = Math.max(0, Math.max(x0 - Math.max(a.getX(), b.getX()), Math.min(a.getX(), b.getX()) - x1));
      double dy = Math.max(0, Math.max(y0 - Math.max(a.getY(), b.getY()), Math.min(a.getY(), b.getY()) - y1));
      // The larger gap is used rather than the hypotenuse, so a leg lying 10 off the box in both
      // axes measures 10.
      return Math.max(dx, dy);
   }

   @Test
   void edgeGoesAroundTheMiddleNodeAndKeepsItsDistance() {
      Node a = node(0, 0, 30, 30);
      // b spans y from -20 to 50, taller than a and c, so the straight line between their centres
      // at y = 15 would run through it.
      Node b = node(100, -20, 30, 70);
      Node c = node(200, 0, 30, 30);
      Edge e = this.graph.createEdge(a, c);
      new PolylineRouter().route(this.graph);
      Point2[] p = path(e);
      assertOrthogonal(p);
      assertTrue(onBorder(p[0], this.graph, a), "starts on the source border");
      assertTrue(onBorder(p[p.length - 1], this.graph, c), "ends on the target border");
      assertTrue(p.length > 2, "bends around the middle node");
      for(int i = 0; i + 1 < p.length; i++) {
         // Each leg must keep at least 10 from b, with a rounding slack of 1e-9.
         assertTrue(distance(p[i], p[i + 1], this.graph, b) >= 10 - 1e-9, "leg " + i + " keeps 10 from the middle node");
      }
   }

   /** Registers the grouping maps; returns the parent-id map. */
   private GroupMap groupGraph() {
      // Only the parent map is returned because the tests set children's parent ids directly,
      // while group() fills the other two maps.
      GroupMap parents = new GroupMap();
      this.graph.addDataProvider(HierarchyKeys.NODE_ID, new GroupMap());
      this.graph.addDataProvider(HierarchyKeys.PARENT_NODE_ID, parents);
      this.graph.addDataProvider(HierarchyKeys.GROUP_NODE, new GroupMap());
      return parents;
   }

   /** A group node with id "g". */
   private Node group(double x, double y, double w, double h) {
      // Every group gets the id "g", so each test holds at most one group, and children join it by
      // parent id "g".
      Node group = node(x, y, w, h);
      ((GroupMap)this.graph.getDataProvider(HierarchyKeys.NODE_ID)).set(group, "g");
      ((GroupMap)this.graph.getDataProvider(HierarchyKeys.GROUP_NODE)).setBool(group, true);
      return group;
   }

   @Test
   void edgeLeavesTheGroupNodeHoldingItsSource() {
      GroupMap parents = groupGraph();
      // The group spans (0,100) to (200,200), with c at the left and d at x 120 to 150, between c
      // and the target a at x = 300.
      Node group = group(0, 100, 200, 100);
      Node c = node(20, 130, 30, 30);
      parents.set(c, "g");
      Node d = node(120, 130, 30, 30);
      parents.set(d, "g");
      Node a = node(300, 20, 30, 40);
      Edge e = this.graph.createEdge(c, a);
      new PolylineRouter().route(this.graph);
      Point2[] p = path(e);
      assertOrthogonal(p);
      assertTrue(onBorder(p[0], this.graph, c) && onBorder(p[p.length - 1], this.graph, a), "from the border of c to the border of a");
      for(int i = 0; i + 1 < p.length; i++) {
         // The bound is strict, so a leg may not even touch d's box.
         assertTrue(distance(p[i], p[i + 1], this.graph, d) > 0, "passes the other child");
      }
   }

   @Test
   void parallelEdgesThroughOneGapEndApart() {
      Node s1 = node(0, 0, 30, 30);
      Node s2 = node(0, 60, 30, 30);
      Node t1 = node(300, 0, 30, 30);
      Node t2 = node(300, 60, 30, 30);
      // The two walls leave an open gap from y = 20 to 70 at x 150 to 180.
      node(150, -300, 30, 320);   // upper wall, to y = 20
      node(150, 70, 30, 300);     // lower wall, from y = 70
      Edge e1 = this.graph.createEdge(s1, t1);
      Edge e2 = this.graph.createEdge(s2, t2);
      new PolylineRouter().route(this.graph);
      // x = 165 is the walls' middle, where both paths must run through the gap.
      double y1 = crossingAt(path(e1), 165);
      double y2 = crossingAt(path(e2), 165);
      // The window 30 to 60 is the gap narrowed by 10 from each wall.
      assertTrue(y1 >= 30 && y1 <= 60 && y2 >= 30 && y2 <= 60, "both pass the gap between the margins: " + y1 + ", " + y2);
      assertTrue(Math.abs(y1 - y2) >= 10 - 1e-9, "segments in the gap lie apart: " + y1 + ", " + y2);
   }

   @Test
   void threeEdgesInAChannelNarrowerThanTheirSpacingLieApart() {
      Node t = node(300, 20, 30, 30);
      node(150, -300, 30, 320);   // upper wall, to y = 20
      // The gap runs from y = 20 to 50, and narrowing it by 10 from each wall leaves only 30 to
      // 40.
      node(150, 50, 30, 300);     // lower wall, from y = 50: the channel between the margins is 30 to 40
      Edge[] edges = new Edge[3];
      for(int i = 0; i < 3; i++) {
         // The three sources have tops at y = -20, 20 and 60, and all three share the target t.
         edges[i] = this.graph.createEdge(node(0, i * 40 - 20, 30, 30), t);
      }
      new PolylineRouter().route(this.graph);
      double[] y = new double[3];
      for(int i = 0; i < 3; i++) {
         y[i] = crossingAt(path(edges[i]), 165);
         assertTrue(y[i] >= 30 && y[i] <= 40, "passes the gap between the margins: " + y[i]);
      }
      // Three segments 10 apart cannot fit in a channel 10 wide, so the test only requires them to
      // be distinct.
      assertTrue(y[0] != y[1] && y[1] != y[2] && y[0] != y[2], "segments lie apart: " + y[0] + ", " + y[1] + ", " + y[2]);
   }

   @Test
   void segmentsOfNeighbouringChannelsDoNotMeetOnTheLineBetweenThem() {
      // Each row is x, y, width and height for node().
      double[][] boxes = {{587, 0, 20, 38}, {298, 153, 53, 52}, {607, 761, 69, 73}, {732, 625, 60, 56}, {557, 205, 56, 22}, {546, 273, 15, 75}, {535, 559, 81, 54}, {338, 587, 56, 81}};
      Node[] nodes = new Node[boxes.length];
      for(int i = 0; i < boxes.length; i++) {
         nodes[i] = node(boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]);
      }
      // Each pair is a source and target index into nodes. Node 0 is an end of every edge, so
      // their legs crowd near it.
      int[][] ends = {{0, 1}, {0, 6}, {0, 7}, {4, 0}, {3, 0}, {5, 0}};
      Edge[] edges = new Edge[ends.length];
      for(int i = 0; i < ends.length; i++) {
         edges[i] = this.graph.createEdge(nodes[ends[i][0]], nodes[ends[i][1]]);
      }
      new PolylineRouter().route(this.graph);
      for(int i = 0; i < edges.length; i++) {
         // Each unordered pair of edges is checked once, and no leg of one may overlap a collinear
         // leg of the other by more than a point.
         for(int j = 0; j < i; j++) {
            Point2[] p = path(edges[i]);
            Point2[] q = path(edges[j]);
            for(int k = 0; k + 1 < p.length; k++) {
               for(int l = 0; l + 1 < q.length; l++) {
                  assertFalse(onOneLine(p[k], p[k + 1], q[l], q[l + 1]), "legs of edges " + i + " and " + j + " lie on each other");
               }
            }
         }
      }
   }

   @Test
   void endLegsStayAxisParallelWhenTheSolverGivesFractionalPositions() {
      double[][] boxes = {{659, 199, 50, 27}, {119, 166, 74, 44}, {476, 215, 54, 73}, {334, 497, 76, 40}, {9, 132, 13, 71}, {608, 304, 28, 68}, {154, 0, 89, 73}, {561, 131, 45, 75}, {256, 337, 76, 42}};
      Node[] nodes = new Node[boxes.length];
      for(int i = 0; i < boxes.length; i++) {
         nodes[i] = node(boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]);
      }
      // Two parallel edges run from node 6 to node 0. Only orthogonality is checked, so fractional
      // solver positions must not leave an oblique first or last leg.
      int[][] ends = {{1, 0}, {4, 5}, {3, 4}, {8, 6}, {6, 0}, {6, 0}};
      Edge[] edges = new Edge[ends.length];
      for(int i = 0; i < ends.length; i++) {
         edges[i] = this.graph.createEdge(nodes[ends[i][0]], nodes[ends[i][1]]);
      }
      new PolylineRouter().route(this.graph);
      for(int i = 0; i < edges.length; i++) {
         assertOrthogonal(path(edges[i]));
      }
   }

   /** Two axis-parallel legs on one line that share more than a point. */
   private static boolean onOneLine(Point2 a, Point2 b, Point2 c, Point2 d) {
      // Both legs are horizontal on one y, and they overlap by a positive length when the smaller
      // right end exceeds the larger left end. For [0,10] and [10,20] both values are 10, so
      // sharing only an end point returns false.
      if(a.getY() == b.getY() && c.getY() == d.getY() && a.getY() == c.getY()) {
         return Math.min(Math.max(a.getX(), b.getX()), Math.max(c.getX(), d.getX())) > Math.max(Math.min(a.getX(), b.getX()), Math.min(c.getX(), d.getX()));
      }
      if(a.getX() == b.getX() && c.getX() == d.getX() && a.getX() == c.getX()) {
         return Math.min(Math.max(a.getY(), b.getY()), Math.max(c.getY(), d.getY())) > Math.max(Math.min(a.getY(), b.getY()), Math.min(c.getY(), d.getY()));
      }
      return false;
   }

   @Test
   void edgesBetweenAGroupAndItsChildRunInsideTheGroupFromBorderToBorder() {
      GroupMap parents = groupGraph();
      Node group = group(0, 0, 200, 100);
      Node child = node(80, 40, 30, 30);
      parents.set(child, "g");
      // Edges run in both directions between the group and its own child, so each route starts or
      // ends inside the group's box.
      Edge down = this.graph.createEdge(group, child);
      Edge up = this.graph.createEdge(child, group);
      new PolylineRouter().route(this.graph);
      Point2[] p = path(down);
      assertOrthogonal(p);
      assertTrue(onBorder(p[0], this.graph, group) && onBorder(p[p.length - 1], this.graph, child), "from the group's border to the child's");
      p = path(up);
      assertOrthogonal(p);
      assertTrue(onBorder(p[0], this.graph, child) && onBorder(p[p.length - 1], this.graph, group), "from the child's border to the group's");
   }

   @Test
   void selfLoopLeavesAndReentersItsNodeAroundACorner() {
      Node a = node(0, 0, 30, 30);
      Node b = node(100, 0, 30, 30);
      // The loop also shares a with an ordinary edge to b.
      Edge loop = this.graph.createEdge(a, a);
      this.graph.createEdge(a, b);
      new PolylineRouter().route(this.graph);
      Point2[] p = path(loop);
      assertOrthogonal(p);
      assertTrue(onBorder(p[0], this.graph, a) && onBorder(p[p.length - 1], this.graph, a), "both ends on the border");
      // The first leg is vertical exactly when the last is horizontal, so the loop leaves and
      // re-enters through adjacent sides of a, around a corner.
      assertTrue(p.length >= 4 && (p[0].getX() == p[1].getX()) != (p[p.length - 2].getX() == p[p.length - 1].getX()), "leaves and enters through sides across each other");
   }

   /** y of the horizontal leg that crosses x. */
   private static double crossingAt(Point2[] p, double x) {
      for(int i = 0; i + 1 < p.length; i++) {
         // The first horizontal leg whose x-range holds x, end points included, gives the answer,
         // and later legs are not looked at.
         if(p[i].getY() == p[i + 1].getY() && Math.min(p[i].getX(), p[i + 1].getX()) <= x && Math.max(p[i].getX(), p[i + 1].getX()) >= x) {
            return p[i].getY();
         }
      }
      // Throwing AssertionError fails the calling test when no horizontal leg spans x.
      throw new AssertionError("no leg crosses x = " + x);
   }

   @Test
   void edgesOfOneGroupLeaveTheirSourceTogether() {
      Node a = node(0, 0, 30, 30);
      // Walls above and below a block its top and bottom sides, leaving room only to the left and
      // right.
      node(-20, -40, 70, 20);     // walls above and below the source
      node(-20, 50, 70, 20);
      Node b = node(300, -100, 30, 30);
      Node c = node(300, 130, 30, 30);
      Edge e1 = this.graph.createEdge(a, b);
      Edge e2 = this.graph.createEdge(a, c);
      new PolylineRouter().route(this.graph);
      // The first routing runs without port groups, and the two start points must then differ.
      assertNotEquals(path(e1)[0], path(e2)[0], "without a group the ends are spread");
      GroupMap groups = new GroupMap();
      Object key = "g";
      groups.set(e1, key);
      groups.set(e2, key);
      // Both edges carry the same key "g", and the same graph is routed again with the group map
      // in place.
      this.graph.addDataProvider(PortGroupKeys.SOURCE_EDGE_GROUP_KEY, groups);
      new PolylineRouter().route(this.graph);
      Point2[] p1 = path(e1);
      Point2[] p2 = path(e2);
      assertEquals(p1[0], p2[0], "both leave at one point");
      // Matching signs of dx and dy on the first leg mean both edges leave the shared point in the
      // same direction.
      assertEquals(Math.signum(p1[1].getX() - p1[0].getX()), Math.signum(p2[1].getX() - p2[0].getX()));
      assertEquals(Math.signum(p1[1].getY() - p1[0].getY()), Math.signum(p2[1].getY() - p2[0].getY()));
   }

   @Test
   void edgesOfOneGroupLeaveTogetherEvenWhenTheirTargetsLieOnDifferentSides() {
      Node a = node(0, 0, 30, 30);
      // The targets lie to the right at y = -100, 130 and 300, so they sit above, below and far
      // below a.
      Edge[] edges = {this.graph.createEdge(a, node(300, -100, 30, 30)), this.graph.createEdge(a, node(300, 130, 30, 30)), this.graph.createEdge(a, node(300, 300, 30, 30))};
      GroupMap groups = new GroupMap();
      for(int i = 0; i < edges.length; i++) {
         groups.set(edges[i], "g");
      }
      this.graph.addDataProvider(PortGroupKeys.SOURCE_EDGE_GROUP_KEY, groups);
      new PolylineRouter().route(this.graph);
      for(int i = 1; i < edges.length; i++) {
         assertOrthogonal(path(edges[i]));
         // Each edge's start is compared with edge 0's, so all three must share one point.
         assertEquals(path(edges[0])[0], path(edges[i])[0], "edge " + i + " leaves with the first");
      }
   }

   @Test
   void aGroupMateLeavesOnTheSideOfItsOwnPortConstraint() {
      Node a = node(0, 0, 30, 30);
      Edge e1 = this.graph.createEdge(a, node(300, 0, 30, 30));
      Edge e2 = this.graph.createEdge(a, node(300, 100, 30, 30));
      GroupMap groups = new GroupMap();
      groups.set(e1, "g");
      groups.set(e2, "g");
      this.graph.addDataProvider(PortGroupKeys.SOURCE_EDGE_GROUP_KEY, groups);
      GroupMap ports = new GroupMap();
      // Only e2 gets this constraint, and the test expects it to put e2's start on a's bottom
      // side, y = 30, although both edges share a port group.
      ports.set(e2, NodeInfo.create((byte)2, false));
      this.graph.addDataProvider(NodeInfo.SOURCE_KEY, ports);
      new PolylineRouter().route(this.graph);
      assertEquals(30.0, path(e2)[0].getY(), "leaves through the south side");
   }

   private static boolean crosses(Point2[] p, Bounds box) {
      for(int i = 0; i + 1 < p.length; i++) {
         // The comparisons are strict, so a leg that only runs along the box's border does not
         // count as crossing it.
         if(Math.max(p[i].getX(), p[i + 1].getX()) > box.getX() && Math.min(p[i].getX(), p[i + 1].getX()) < box.getX() + box.getWidth()
               && Math.max(p[i].getY(), p[i + 1].getY()) > box.getY() && Math.min(p[i].getY(), p[i + 1].getY()) < box.getY() + box.getHeight()) {
            return true;
         }
      }
      return false;
   }

   @Test
   void routeAvoidsNodeAndEdgeLabelsWhenAskedTo() {
      Node a = node(0, 0, 30, 30);
      Node c = node(300, 0, 30, 30);
      Node d = node(100, 200, 30, 30);
      // node label of d in the corridor between a and c: (95,0)-(125,30)
      this.graph.addLabel(d, new NodeLabel(new NodeLabel.Owner(new Orientation(30, 30)), new NodeLabel.Model(), new Point2(-5, -200)));
      Node x = node(200, 300, 30, 30);
      Node y = node(200, 400, 30, 30);
      Edge fixed = this.graph.createEdge(x, y);
      // label of the edge that is not routed, centred at (215,15): (205,5)-(225,25)
      this.graph.addLabel(fixed, new Label(new NodeLabel.Owner(new Orientation(20, 20)), new LabelModel(), new Point2(0, -350)));
      Edge e = this.graph.createEdge(a, c);
      GroupMap routed = new GroupMap();
      // Only e is marked as routed, so fixed keeps its path and its label acts as a fixed
      // obstacle.
      routed.setBool(e, true);
      this.graph.addDataProvider(PolylineRouter.ROUTED_EDGES, routed);
      Bounds nodeLabel = new Bounds(95, 0, 30, 30);
      Bounds edgeLabel = new Bounds(205, 5, 20, 20);
      new PolylineRouter().route(this.graph);
      // A plain router is run first to prove that the labels really lie on the straight route.
      assertTrue(crosses(path(e), nodeLabel) && crosses(path(e), edgeLabel), "the plain route runs straight through both labels");
      PolylineRouter router = new PolylineRouter();
      // The second router reroutes the same edge with both label options on, and the path must
      // stay orthogonal while missing both boxes.
      router.setConsiderNodeLabels(true);
      router.setConsiderEdgeLabels(true);
      router.route(this.graph);
      assertOrthogonal(path(e));
      assertFalse(crosses(path(e), nodeLabel), "avoids the node label");
      assertFalse(crosses(path(e), edgeLabel), "avoids the edge label");
   }

   @Test
   void portCandidatesOfANodeAreTakenUpToTheirCapacity() {
      Node a = node(0, 0, 30, 30);
      Node c = node(200, 0, 30, 30);
      Node d = node(200, 100, 30, 30);
      BlockageGraph ports = new BlockageGraph();
      ports.add(Blockage.at(15, 5, (byte)4), 1);                      // east side at (30,20), one edge
      ports.add(Blockage.of(NodeInfo.create((byte)1, false)), 1);    // anywhere on the north side
      GroupMap candidates = new GroupMap();
      candidates.set(a, ports);
      // The candidates are keyed by node a, so they apply to every edge leaving a.
      this.graph.addDataProvider(BlockageGraph.DPKEY, candidates);
      Edge e1 = this.graph.createEdge(a, c);
      Edge e2 = this.graph.createEdge(a, d);
      new PolylineRouter().route(this.graph);
      assertEquals(new Point2(30, 20), path(e1)[0], "first edge on the fixed east port");
      // y = 0 is the top of a, and after the single east slot is used the second edge must take
      // the north candidate.
      assertEquals(0.0, path(e2)[0].getY(), "the east port is full, so the second edge leaves north");
      assertOrthogonal(path(e2));
   }
}
