/*
 * Tests the router's building blocks below the full router. These are the cell model Router builds
 * over obstacle boxes, the PositionSolver that places parallel segments within allowed ranges, the
 * candidate search for a fixed port, and how a cell's node box checks a new segment against
 * segments nearby. model() enters each node's bounds as an obstacle and then runs the router with
 * the given base margin. context() builds a routing context without a router for the solver and
 * candidate tests. cells() and occupy() build a bare partition of a 100 by 100 square and place
 * edge pieces in it.
 */
package app.layout.router;

import app.geom.Point2;
import app.geometry.Bounds;
import app.geometry.Environment;
import app.geometry.NodeInfo;
import app.graph.Edge;
import app.graph.GroupMap;
import app.graph.LinkedChain;
import app.graph.Node;
import app.layout.NodeMargins;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The obstacle model and the channel placement the routes rest on.
 */
class RouterModelTest {
   private final Environment graph = new Environment();

   private Router model(double baseMargin, Node... obstacles) {
      // Obstacles must be added as entries before route runs, since the route call builds the cell
      // model from them.
      Router router = new Router(new CellPartition(10, null));
      router.addListener(new NodeCrossingStage());
      for(Node n : obstacles) {
         router.addEntry(this.graph.nodeBounds(n), n);
      }
      RouterConfig config = new RouterConfig(baseMargin, 10, false, false, false, null, null);
      router.route(new RoutingContext(this.graph, config, new Filter(this.graph, null, null), router));
      return router;
   }

   // a context for the solver and the candidates, with the given grid or none
   private RoutingContext context(BoundsProvider grid) {
      return new RoutingContext(this.graph, new RouterConfig(10, 10, false, false, false, grid, null), new Filter(this.graph, null, null), null);
   }

   private static RoutableNode cellAt(Router router, double x, double y) {
      // A zero-size box at (x,y) selects the cells containing that point, and the first one is
      // taken.
      return (RoutableNode)router.getCellsInBox(new Bounds(x, y, 0, 0)).get(0);
   }

   @Test
   void cellsKnowTheNodeOverThemAndTheNodesWhoseMarginTheyLieIn() {
      // The nodes get no size, yet the assertions treat a as spanning 0 to 30, so its margin
      // reaches 40.
      Node a = this.graph.createNode();
      this.graph.setLocation(a, 0, 0);
      Node b = this.graph.createNode();
      this.graph.setLocation(b, 100, 0);
      Router router = model(10, a, b);
      // 15 lies inside a, 35 lies in a's margin only, and 115 lies inside b.
      assertEquals(List.of(a), router.getNeighbors(cellAt(router, 15, 15)), "a cell inside a node");
      assertTrue(router.getNeighbors(cellAt(router, 35, 15)).isEmpty());
      assertEquals(List.of(a), cellAt(router, 35, 15).getData(LinkKeys.OUTGOING), "a cell in the margin of a, read as group links");
      // 65 lies between a's margin, which ends at 40, and b's margin, which starts at 90.
      assertEquals(List.of(), cellAt(router, 65, 15).getData(Keys.NODES), "free space between the margins");
      assertTrue(router.getCellsOfNode(b).contains(cellAt(router, 115, 15)));
      Node c = this.graph.createNode();
      // c was never entered as an obstacle, so asking for its cells throws.
      assertThrows(IllegalArgumentException.class, () -> router.getCellsOfNode(c), "a node that is no obstacle");
   }

   @Test
   void theAreaIsPaddedByTheLargestMarginPlus100() {
      Node a = this.graph.createNode();
      this.graph.setLocation(a, 0, 0);
      GroupMap margins = new GroupMap();
      margins.set(a, new NodeMargins(20, 0, 0, 0));
      this.graph.addDataProvider(NodeMargins.KEY, margins);
      Router router = model(5, a);
      // Worked values: x = 0 - 5 - 120 = -125, y = 0 - 5 - 20 - 120 = -145, and width = 30 + 2*5 +
      // 2*120 = 280.
      Bounds area = router.getBounds();
      // the node grown by its margins (5 base + 20 on top) and padded by 120
      assertEquals(-125, area.getX());
      assertEquals(-145, area.getY());
      assertEquals(30 + 10 + 240, area.getWidth());
   }

   @Test
   void solverSpreadsParallelSegmentsWithinTheirRange() {
      RoutingContext context = context(null);
      Network network = new Network(false);
      for(int i = 0; i < 3; i++) {
         // The first interval is the allowed range the assertions check, 0 to 40. The three spans
         // from 0 to 100, 101 and 102 all overlap each other, while the fourth segment's span, 200
         // to 300, overlaps none.
         network.getNodes().add(new NetworkNode(new Interval(0, 40), new Interval(0, 100 + i), 10, null, null));
      }
      network.getNodes().add(new NetworkNode(new Interval(0, 40), new Interval(200, 300), 10, null, null));
      PositionSolver solver = new PositionSolver(network, context);
      // Both solver tests call improve before refine.
      solver.improve();
      solver.refine();
      for(int i = 0; i < 4; i++) {
         double p = network.getPosition(network.get(i));
         assertTrue(p >= 0 && p <= 40, "in range: " + p);
      }
      for(int i = 0; i < 3; i++) {
         for(int j = 0; j < i; j++) {
            double d = Math.abs(network.getPosition(network.get(i)) - network.getPosition(network.get(j)));
            // Three mutually overlapping segments 10 apart fit within 0 to 40, for example at 0,
            // 10 and 20.
            assertTrue(d >= 10 - 1e-9, "overlapping segments keep the spacing: " + d);
         }
      }
   }

   @Test
   void withAGridTheSolverPutsCrowdedSegmentsOnGridLines() {
      // With this grid the test expects every position to be a multiple of 5.
      RoutingContext context = context(new BoundsProvider(0, 0, 5));
      Network network = new Network(false);
      network.getNodes().add(new NetworkNode(new Interval(12, 23), new Interval(6, 16), 8, null, null));
      network.getNodes().add(new NetworkNode(new Interval(11, 20), new Interval(3, 8), 8, null, null));
      network.getNodes().add(new NetworkNode(new Interval(14, 25), new Interval(6, 8), 5, null, null));
      PositionSolver solver = new PositionSolver(network, context);
      solver.improve();
      solver.refine();
      for(int i = 0; i < 3; i++) {
         double p = network.getPosition(network.get(i));
         assertEquals(0, p % 5, 1e-9, "on a grid line: " + p);
      }
   }

   @Test
   void aSegmentLeaningUpStopsBeforeALaterNeighbourCloserThanItsSize() {
      RoutingContext context = context(null);
      Node a = this.graph.createNode();
      Node b = this.graph.createNode();
      // edges are 1 wide; the spans lie 0.5 apart
      NetworkNode up = new NetworkNode(new Interval(0, 100), new Interval(0, 10), 10, this.graph.createEdge(a, b), null) {
         // Overriding the direction makes this segment lean up without any routed edge to give it
         // one.
         int getDirection() {
            return 1;
         }
      };
      NetworkNode next = new NetworkNode(new Interval(0, 100), new Interval(10.5, 20), 10, this.graph.createEdge(a, b), null);
      Network network = new Network(false);
      network.getNodes().add(up);
      network.getNodes().add(next);
      network.setPosition(up, 50);
      network.setPosition(next, 60);
      PositionSolver.alignToNeighbors(network, context);
      // up must move from 50 to 59, stopping 1 below next, while next stays at 60.
      assertEquals(59, network.getPosition(up), 1e-9);
      assertEquals(60, network.getPosition(next), 1e-9);
   }

   @Test
   void aFixedPortOnTheNorthSideIsTheCandidateAtItsXOnThatSide() {
      Node s = this.graph.createNode();
      this.graph.setSize(s, 30, 30);
      Node t = this.graph.createNode();
      this.graph.setSize(t, 30, 30);
      this.graph.setLocation(t, 100, 0);
      Edge e = this.graph.createEdge(s, t);
      GroupMap ports = new GroupMap();
      ports.set(e, NodeInfo.create((byte)1, true));
      this.graph.addDataProvider(NodeInfo.TARGET_KEY, ports);
      // The fixed target point (120,0) lies on t's top side, which spans x 100 to 130 at y = 0.
      this.graph.setTargetPoint(e, new Point2(120, 0));
      RoutingContext context = context(null);
      NetworkView view = new NetworkView(context, e, List.of(), List.of(new RoutableNode(0, 100, 0, 130, 30, null)), null, null, 1.0D);
      ArrayList candidates = new ArrayList();
      PenaltyHeuristic.fillCandidates(view, candidates);
      assertEquals(1, candidates.size());
      EdgeRoute candidate = (EdgeRoute)candidates.get(0);
      assertTrue(candidate.isHorizontal());
      // The single candidate is horizontal at y = 0 and shrinks to the one x value 120.
      assertEquals(0, candidate.getPosition());
      assertEquals(120, candidate.getMin());
      assertEquals(120, candidate.getMax());
   }

   // cells of the square (0,0)-(100,100), split by the borders of the given boxes
   private static CellPartition cells(Bounds... boxes) {
      ArrayList links = new ArrayList();
      for(Bounds box : boxes) {
         links.add(new Link(box, box));
      }
      CellPartition cells = new CellPartition(10, null);
      // Each box's borders split the square, so one box at x 20 to 80 yields three columns.
      cells.applyBounds(links, new Bounds(0, 0, 100, 100));
      return cells;
   }

   private static RoutableNode cellAt(CellPartition cells, double x) {
      // The cell is looked up at mid-height, y = 50.
      return (RoutableNode)cells.cellsIn(new Bounds(x, 50, 0, 0)).get(0);
   }

   // a horizontal piece of an edge in the cell
   private void occupy(RoutableNode cell, Block block, Interval... spans) {
      // The edge-state map is registered only once per graph, on the first occupy call.
      if(this.graph.getDataProvider(RouterConfig.edgeStatesKey) == null) {
         this.graph.addDataProvider(RouterConfig.edgeStatesKey, new GroupMap());
      }
      LinkedChain infos = new LinkedChain();
      for(Interval span : spans) {
         infos.add(new EdgeInfo(span, true, block));
      }
      Edge edge = this.graph.createEdge(this.graph.createNode(), this.graph.createNode());
      // Each occupy call uses a new edge between two new nodes, so the pieces of different calls
      // belong to different edges.
      cell.getNodeBox().addNodeState(new NodeEdges(cell, 0, 10, edge, infos, null, 0));
   }

   @Test
   void channelsKeepTheSpacingFromSegmentsOfBothNeighbourCellsAndOfOneBlockOnce() {
      // columns 0-20, 20-80 and 80-100; the outer two hold a segment each
      CellPartition cells = cells(new Bounds(20, 0, 60, 100));
      occupy(cellAt(cells, 10), null, new Interval(10, 25));
      occupy(cellAt(cells, 90), null, new Interval(75, 90));
      // the middle cell ends 10 before the right segment, at 65, though its left side moved too
      assertFalse(cellAt(cells, 50).getNodeBox().routeEdges(new EdgeRoute[] {new EdgeRoute(70, 78, 50, true)}, null)[0]);
      // 40 to 60 fits because it keeps 10 from both segments: the left one ends at 25, which
      // allows 35 and up, and the right one starts at 75, which allows up to 65.
      assertTrue(cellAt(cells, 50).getNodeBox().routeEdges(new EdgeRoute[] {new EdgeRoute(40, 60, 50, true)}, null)[0]);

      // two pieces of one block are one segment: the span around it fits as it does beside a single piece
      cells = cells();
      occupy(cellAt(cells, 50), new Block(), new Interval(45, 55), new Interval(45, 55));
      assertTrue(cellAt(cells, 50).getNodeBox().routeEdges(new EdgeRoute[] {new EdgeRoute(40, 60, 50, true)}, null)[0]);
   }
}
