package app.layout.router;

import app.geometry.Bounds;
import app.geometry.Environment;
import app.graph.GroupMap;
import app.graph.Node;
import app.layout.NodeMargins;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The obstacle model and the channel placement the routes rest on.
 */
class RouterModelTest {
   private final Environment graph = new Environment();

   private Router model(double baseMargin, Node... obstacles) {
      Router router = new Router(new CellPartition(10, null));
      router.addListener(new NodeCrossingStage());
      for(Node n : obstacles) {
         router.addEntry(this.graph.nodeBounds(n), n);
      }
      RouterConfig config = new RouterConfig(baseMargin, 10, false, false, false, null, null);
      router.route(new RoutingContext(this.graph, config, new Filter(this.graph, null, null), router));
      return router;
   }

   private static RoutableNode cellAt(Router router, double x, double y) {
      return (RoutableNode)router.getPathsInBox(new Bounds(x, y, 0, 0)).get(0);
   }

   @Test
   void cellsKnowTheNodeOverThemAndTheNodesWhoseMarginTheyLieIn() {
      Node a = this.graph.createNode();
      this.graph.setLocation(a, 0, 0);
      Node b = this.graph.createNode();
      this.graph.setLocation(b, 100, 0);
      Router router = model(10, a, b);
      assertEquals(List.of(a), router.getNeighbors(cellAt(router, 15, 15)), "a cell inside a node");
      assertTrue(router.getNeighbors(cellAt(router, 35, 15)).isEmpty());
      assertEquals(List.of(a), cellAt(router, 35, 15).getData(LinkKeys.OUTGOING), "a cell in the margin of a, read as group links");
      assertEquals(List.of(), cellAt(router, 65, 15).getData(Keys.NODES), "free space between the margins");
      assertTrue(router.getPathsForNode(b).contains(cellAt(router, 115, 15)));
      Node c = this.graph.createNode();
      assertThrows(IllegalArgumentException.class, () -> router.getPathsForNode(c), "a node that is no obstacle");
   }

   @Test
   void theAreaIsPaddedByTheLargestMarginPlus100() {
      Node a = this.graph.createNode();
      this.graph.setLocation(a, 0, 0);
      GroupMap margins = new GroupMap();
      margins.set(a, new NodeMargins(20, 0, 0, 0));
      this.graph.addDataProvider(NodeMargins.KEY, margins);
      Router router = model(5, a);
      Bounds area = router.getBounds();
      // the node grown by its margins (5 base + 20 on top) and padded by 120
      assertEquals(-125, area.getX());
      assertEquals(-145, area.getY());
      assertEquals(30 + 10 + 240, area.getWidth());
   }

   @Test
   void solverSpreadsParallelSegmentsWithinTheirRange() {
      RoutingContext context = new RoutingContext(this.graph, new RouterConfig(10, 10, false, false, false, null, null), new Filter(this.graph, null, null), null);
      Network network = new Network(false);
      for(int i = 0; i < 3; i++) {
         network.getNodes().add(new NetworkNode(new Interval(0, 40), new Interval(0, 100 + i), 10, null, null));
      }
      network.getNodes().add(new NetworkNode(new Interval(0, 40), new Interval(200, 300), 10, null, null));
      PositionSolver solver = new PositionSolver(network, context);
      solver.improve();
      solver.refine();
      for(int i = 0; i < 4; i++) {
         double p = network.getPosition(network.get(i));
         assertTrue(p >= 0 && p <= 40, "in range: " + p);
      }
      for(int i = 0; i < 3; i++) {
         for(int j = 0; j < i; j++) {
            double d = Math.abs(network.getPosition(network.get(i)) - network.getPosition(network.get(j)));
            assertTrue(d >= 10 - 1e-9, "overlapping segments keep the spacing: " + d);
         }
      }
   }
}
