/*
 * Collects one edge's analysis: maps from cell to region key and from key or cell to level, a set
 * of crossed graph nodes, and lists of candidate and path cells. It also holds the source and
 * target cells, three weights, a penalty and a trivial flag. Setters fill it while the analysis
 * runs. clear lets one instance be reused edge after edge, while neighborCount keeps accumulating
 * across those resets.
 */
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
   int neighborCount;
   /**
    * Keys are cells, found by the cell's id hash and matched by identity.
    */
   private final HashMap keys = new HashMap();
   private final HashMap levels = new HashMap();
   /**
    * A HashSet, so a node crossed more than once is recorded once.
    */
   private final HashSet crossed = new HashSet();
   /**
    * Both lists keep insertion order and accept the same cell more than once.
    */
   private final ArrayList candidates = new ArrayList();
   private final ArrayList pathCells = new ArrayList();
   private RoutableNode source;
   private RoutableNode target;
   private double vertexWeight;
   private double branchWeight;
   private double junctionWeight;
   private double penalty;
   private boolean trivial;

   Object getKey(RoutableNode cell) {
      return this.keys.get(cell);
   }

   void setKey(RoutableNode cell, Object key) {
      this.keys.put(cell, key);
   }

   void setLevel(Object keyOrCell, int level) {
      // One map takes region keys and cells alike as keys; a second call for the same object
      // replaces its level.
      this.levels.put(keyOrCell, Integer.valueOf(level));
   }

   void addCrossed(Node2 node) {
      this.crossed.add(node);
   }

   RoutableNode getSource() {
      return this.source;
   }

   void setSource(RoutableNode cell) {
      this.source = cell;
   }

   RoutableNode getTarget() {
      return this.target;
   }

   void setTarget(RoutableNode cell) {
      this.target = cell;
   }

   void addCandidate(RoutableNode cell) {
      this.candidates.add(cell);
   }

   void addPathCell(RoutableNode cell) {
      this.pathCells.add(cell);
   }

   double getVertexWeight() {
      return this.vertexWeight;
   }

   void setVertexWeight(double weight) {
      this.vertexWeight = weight;
   }

   double getBranchWeight() {
      return this.branchWeight;
   }

   void setBranchWeight(double weight) {
      this.branchWeight = weight;
   }

   double getJunctionWeight() {
      return this.junctionWeight;
   }

   void setJunctionWeight(double weight) {
      this.junctionWeight = weight;
   }

   void setPenalty(double penalty) {
      this.penalty = penalty;
   }

   void setTrivial(boolean trivial) {
      this.trivial = trivial;
   }

   /** Drops everything but the counter. */
   void clear() {
      this.keys.clear();
      this.levels.clear();
      this.crossed.clear();
      this.candidates.clear();
      this.pathCells.clear();
      this.source = null;
      this.target = null;
      // Weights and penalty go back to 0.0, the value a fresh instance starts with.
      this.vertexWeight = 0.0D;
      this.branchWeight = 0.0D;
      this.junctionWeight = 0.0D;
      this.penalty = 0.0D;
      this.trivial = false;
   }
}
