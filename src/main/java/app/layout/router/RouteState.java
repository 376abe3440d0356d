package app.layout.router;

import app.graph.Node2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Result of the pre-analysis of one edge: region keys and levels of cells, the chosen start and
 * end cells, candidate and best-path cells, crossed graph nodes and the weights met.
 */
class RouteState {
   /** Number of neighbours looked at. */
   int a;
   private final HashMap keys = new HashMap();
   private final HashMap levels = new HashMap();
   private final HashSet crossed = new HashSet();
   private final ArrayList candidates = new ArrayList();
   private final ArrayList pathCells = new ArrayList();
   private RoutableNode source;
   private RoutableNode target;
   private double vertexWeight;
   private double branchWeight;
   private double junctionWeight;
   private double penalty;
   private boolean trivial;

   Object a(RoutableNode cell) {
      return this.keys.get(cell);
   }

   void a(RoutableNode cell, Object key) {
      this.keys.put(cell, key);
   }

   void a(Object keyOrCell, int level) {
      this.levels.put(keyOrCell, Integer.valueOf(level));
   }

   void a(Node2 node) {
      this.crossed.add(node);
   }

   RoutableNode t() {
      return this.source;
   }

   void b(RoutableNode cell) {
      this.source = cell;
   }

   RoutableNode u() {
      return this.target;
   }

   void d(RoutableNode cell) {
      this.target = cell;
   }

   void e(RoutableNode cell) {
      this.candidates.add(cell);
   }

   void h(RoutableNode cell) {
      this.pathCells.add(cell);
   }

   double y() {
      return this.vertexWeight;
   }

   void b(double weight) {
      this.vertexWeight = weight;
   }

   double A() {
      return this.branchWeight;
   }

   void f(double weight) {
      this.branchWeight = weight;
   }

   double z() {
      return this.junctionWeight;
   }

   void d(double weight) {
      this.junctionWeight = weight;
   }

   void a(double penalty) {
      this.penalty = penalty;
   }

   void c(boolean trivial) {
      this.trivial = trivial;
   }

   /** Drops everything but the counter. */
   void s() {
      this.keys.clear();
      this.levels.clear();
      this.crossed.clear();
      this.candidates.clear();
      this.pathCells.clear();
      this.source = null;
      this.target = null;
      this.vertexWeight = 0.0D;
      this.branchWeight = 0.0D;
      this.junctionWeight = 0.0D;
      this.penalty = 0.0D;
      this.trivial = false;
   }
}
