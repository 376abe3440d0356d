package app.algorithm;

import app.graph.Cursor2;
import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.EdgeIterator;
import app.graph.LinkedChain;
import app.graph.Node2;
import app.graph.NodeMap2;
import app.graph.Settings;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Shortest paths in a graph with edge costs.
 */
public class PathFinder {
   /**
    * Up to k loopless paths from s to t (EdgeAction each) by ascending cost, found best first:
    * the cheapest partial path is extended until k paths reached t. Costs must not be negative.
    */
   public static Cursor2 kShortestPaths(Settings graph, NodeMap2 cost, Node2 s, Node2 t, int k) {
      LinkedChain found = new LinkedChain();
      java.util.PriorityQueue open = new java.util.PriorityQueue((a, b) -> Double.compare(((Partial)a).cost, ((Partial)b).cost));
      open.add(new Partial(s, new ArrayList(), 0.0D));
      while(!open.isEmpty() && found.size() < k) {
         Partial p = (Partial)open.poll();
         if(p.node == t) {
            EdgeAction path = new EdgeAction();
            path.addAll(p.edges);
            found.add(path);
            continue;
         }
         HashSet onPath = new HashSet();
         onPath.add(s);
         for(int i = 0; i < p.edges.size(); i++) {
            onPath.add(((Edge)p.edges.get(i)).target());
         }
         for(EdgeIterator it = p.node.outEdges(); it.ok(); it.next()) {
            Edge e = it.edge();
            if(!onPath.contains(e.target())) {
               ArrayList edges = new ArrayList(p.edges);
               edges.add(e);
               open.add(new Partial(e.target(), edges, p.cost + cost.getDouble(e)));
            }
         }
      }
      return found.cursor();
   }

   private static class Partial {
      final Node2 node;
      final ArrayList edges;
      final double cost;

      Partial(Node2 node, ArrayList edges, double cost) {
         this.node = node;
         this.edges = edges;
         this.cost = cost;
      }
   }
}
